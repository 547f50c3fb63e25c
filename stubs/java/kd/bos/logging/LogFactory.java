// Stand-in for the platform's log factory: info is dropped, errors go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String msg) {
            }

            public void info(String format, Object... args) {
            }

            public void error(Throwable e) {
                error("", e);
            }

            // Prints the exception's toString only, no stack trace, unlike platform loggers.
            public void error(String msg, Throwable e) {
                System.err.println(type.getSimpleName() + " ERROR " + msg + " " + e);
            }

            public void error(String format, Object... args) {
                System.err.println(type.getSimpleName() + " ERROR " + format.replace("{}", "%s").formatted(args));
            }
        };
    }
}
