// Stand-in for the host platform's logging API.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** Each "{}" of the message takes the next argument. */
    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);
}
