// Stand-in for the host platform's logging API: log lines go to standard error, so that standard
// output keeps only what the host would show.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return getLog(owner.getName());
    }

    public static Log getLog(final String owner) {
        return new Log() {
            @Override
            public void debug(String message) {
                System.err.println("DEBUG " + owner + ": " + message);
            }

            @Override
            public void info(String message) {
                System.err.println("INFO " + owner + ": " + message);
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + owner + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + owner + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                // Only the error's text is printed here, not the stack trace a platform logger
                // records with it.
                error(message + ": " + error);
            }

            @Override
            public void error(Throwable error) {
                error(String.valueOf(error));
            }
        };
    }
}
