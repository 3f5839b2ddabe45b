package codewriter;

/**
 * Base exception that does not capture a stack trace.
 */
public abstract class WriterException extends Exception {

    // True when running under Surefire tests.
    protected static final boolean isStackTrace = System.getProperty("surefire.test.class.path") != null;

    WriterException() {
    }

    /**
     * No stack trace is ever captured, even when isStackTrace is true, and being final, subclasses
     * cannot restore it.
     */
    @Override
    public final Throwable fillInStackTrace() { 
        return null;
    }
}
