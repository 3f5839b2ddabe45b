package com.dorbedex.dorbedex;

/** Whether this launch has yet to build the notification list; cleared once it has. */
public final class LaunchFlags {
    public static final Companion Companion = new Companion();
    private static boolean firstLaunch = true;

    public static final class Companion {
        public void setFirstLaunch(boolean value) {
            firstLaunch = value;
        }
    }
}
