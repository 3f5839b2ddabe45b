package app.util;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/**
 * Marks a dialog's window secure, so it is left out of screenshots and non-secure displays.
 */
public final class SecureWindowHelper {
    private SecureWindowHelper() {
    }

    public static void apply(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
