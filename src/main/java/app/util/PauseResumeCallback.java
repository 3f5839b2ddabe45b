/*
 * Declares a two-method callback contract, onPause2 and onResume2, taking no arguments.
 */
package app.util;

public interface PauseResumeCallback
{
    public void onPause2();
    public void onResume2();
}
