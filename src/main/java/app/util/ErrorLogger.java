package app.util;

import timber.log.Timber;

/**
 * Hands caught errors to Timber. Callers reach it statically or through INSTANCE and the other
 * shared handles below; logger, tag() and error(String) give a Logger object (tagged or not).
 */
public final class ErrorLogger {
    public static final ErrorLogger INSTANCE = new ErrorLogger();
    public static final ErrorLogger instance = INSTANCE;
    public static final Logger logger = new Logger(null);
    public static final ErrorLogger companion = INSTANCE;
    public static final ErrorLogger log = INSTANCE;

    private ErrorLogger() {
    }

    public static void log(Throwable error) {
        Timber.e(error);
    }

    public static void log(String message) {
        Timber.e(message);
    }

    public static void logException(Throwable error) {
        log(error);
    }

    public static void logError(Throwable error) {
        log(error);
    }

    public static void reportError(Throwable error) {
        log(error);
    }

    public static void recordHandledException(Throwable error) {
        log(error);
    }

    public static void error(Throwable error) {
        log(error);
    }

    public static void logMessage(String message) {
        log(message);
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public static Logger error(String tag) {
        return tag(tag);
    }

    /** Logs under a fixed tag, or Timber's own when the tag is null. */
    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void log(Throwable error) {
            if (tag == null) {
                Timber.e(error);
            } else {
                Timber.tag(tag).e(error);
            }
        }

        public void log(String message) {
            if (tag == null) {
                Timber.e(message);
            } else {
                Timber.tag(tag).e(message);
            }
        }
    }

    /** Static entry points for callers that go through the companion. */
    public static final class Companion {
        private Companion() {
        }

        public static void log(Throwable error) {
            ErrorLogger.log(error);
        }

        public static void logException(Throwable error) {
            ErrorLogger.log(error);
        }

        public static void logError(Throwable error) {
            ErrorLogger.log(error);
        }
    }
}
