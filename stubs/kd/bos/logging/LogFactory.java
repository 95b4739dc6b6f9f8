/*
 * Stand-in for the platform: loggers that write to standard error.
 */
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable throwable) {
                write("ERROR", message + " " + throwable, new Object[0]);
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder(message);
                for (Object arg : args) {
                    int mark = text.indexOf("{}");
                    String value = arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg);
                    if (mark < 0) {
                        text.append(' ').append(value);
                    } else {
                        text.replace(mark, mark + 2, value);
                    }
                }
                System.err.println(level + " " + owner.getSimpleName() + " " + text);
            }
        };
    }
}
