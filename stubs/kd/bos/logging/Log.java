/*
 * Stand-in for the platform: a logger. "{}" marks are filled with the arguments in order.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable throwable);
}
