package codewriter;

/**
 * Exception that is normally handed out as one shared instance.
 */
public final class CachedWriterException extends WriterException {

    private static final CachedWriterException INSTANCE;

    static {
        INSTANCE = new CachedWriterException();
    }

    private CachedWriterException() {
        // do nothing
    }

    /**
     * This method is invoked instead of constructor.
     *
     * @return  a new instance when running under Surefire tests, otherwise the shared instance
     */
    public static CachedWriterException getInstance() {
        // Under Surefire each call gets a fresh instance. Otherwise every caller shares INSTANCE,
        // so any state set on it is seen by all.
        if (isStackTrace) {
            return new CachedWriterException();
        }
        return INSTANCE;
    }
}
