package util;

/** Build-wide switches. */
public final class AppConfig {
    /** Screens run the pass-code lock check when they start. */
    public static final Boolean SHOW_PASS_LOCK = Boolean.TRUE;

    private AppConfig() {
    }
}
