// Stand-in for the host platform's logging API.
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);

    /**
     * Always true in this stub, whereas the platform's answer follows the configured log level.
     */
    default boolean isInfoEnabled() {
        return true;
    }

    /** A message whose "{}" marks take the arguments in turn. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    default void warn(String message, Throwable error) {
        warn(message + ": " + error);
    }
}
