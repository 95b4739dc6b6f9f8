/*
 * Stand-in for the platform: resource texts. This stand-in has one language, so the given text
 * is the resource; arguments, when given, are formatted into it.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
