package app.util;

/** One-shot flags set by one screen and read by another. */
public final class AppFlags {
    public static Boolean deleteConfirmed = Boolean.FALSE;
    public static Boolean identityRequestPending = Boolean.FALSE;
    public static Boolean flag = Boolean.FALSE;

    private AppFlags() {
    }
}
