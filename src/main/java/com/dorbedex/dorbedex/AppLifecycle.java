package com.dorbedex.dorbedex;

/** Flags about the app leaving and re-entering the foreground. */
public final class AppLifecycle {
    public static final Companion Companion = new Companion();
    private static boolean lockOnResume;
    private static boolean externalScreenOpen;

    private AppLifecycle() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** Whether returning to the app shows the pass-code lock. */
        public void setLockOnResume(boolean value) {
            lockOnResume = value;
        }

        /** Set while a screen outside the app's flow (player, browser) is open. */
        public void setExternalScreenOpen(boolean value) {
            externalScreenOpen = value;
        }
    }
}
