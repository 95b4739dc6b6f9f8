/*
 * Stand-in for the platform: the request of the signed-in user. The user id comes from the
 * system property hrpi.currUserId (default 1); there is no sign-in here.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("hrpi.currUserId", 1L);
    }
}
