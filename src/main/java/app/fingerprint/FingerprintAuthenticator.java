/*
 * Drives one fingerprint scan through the platform FingerprintManager and shows each outcome in an
 * icon and a status text. startListening begins a scan with this object as the callback. Failures
 * and help messages show a warning for 1600 ms before resetHintTask restores the idle hint.
 * Success, lockout and other errors are passed to the FingerprintCallback after a short delay, so
 * the user sees the result first. stopListening cancels the scan and sets a flag so that the error
 * caused by the cancellation is neither shown nor reported.
 */
package app.fingerprint;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorbedex.dorbedex.Id123Application;

import io.id123.unionid.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;

    /**
     * Icon to symbolize the touch sensor.
     */
    private final ImageView iconView;

    /**
     * Status text to display the fingerprint status.
     */
    private final TextView statusView;

    /**
     * Non-null only while a scan started here is running; stopListening clears it, so a second
     * stop does nothing.
     */
    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    private final FingerprintCallback callback;

    FingerprintAuthenticator(FingerprintManager fingerprintManager, ImageView iconView,
                  TextView statusView, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
    }

    /**
     * Calling removeCallbacks before postDelayed restarts the 1600 ms timer, so after three quick
     * errors the hint returns 1600 ms after the last one rather than after each. The color filter
     * is cleared so the error drawable shows its own colors; resetHintTask puts the black tint
     * back.
     */
    private void showError(CharSequence error) {
        iconView.setColorFilter(null);
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
        statusView.removeCallbacks(resetHintTask);
        statusView.postDelayed(resetHintTask, 1600);
    }
    private final Runnable resetHintTask = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(R.color.hint_color, null));
            statusView.setText(statusView.getResources().getString(R.string.fingerprint_hint));
            iconView.setColorFilter(ContextCompat.getColor(Id123Application.application.getAppContext(),R.color.black_color), PorterDuff.Mode.SRC_IN);
            iconView.setImageResource(R.drawable.btn_finger_print);
        }
    };

    /**
     * Short-circuits, so a null manager yields false before any method is called on it.
     */
    boolean isFingerprintAvailable() {
        return fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        // Reset so that errors from this new scan are reported even if an earlier scan was
        // cancelled.
        cancelled = false;

        // Passes flags 0 and a null handler; with no handler the framework delivers callbacks on
        // the main looper, where the view updates in them run.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        iconView.setColorFilter(ContextCompat.getColor(Id123Application.application.getAppContext(),R.color.black_color), PorterDuff.Mode.SRC_IN);
        iconView.setImageResource(R.drawable.btn_finger_print);
    }

    void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
        // A cancelled scan still ends in an error callback, and this flag drops it.
        if (!cancelled) {
            showError(errString);
            // Lockout passes its code on, and every other error is reported as fingerprint being
            // unavailable. Both wait 1600 ms, the same time the error is displayed.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFingerprintLockedOut(errMsgId);
                    }
                }, 1600);
            } else {
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFingerprintUnavailable();
                    }
                }, 1600);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showError(iconView.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Removes any pending hint reset so it cannot overwrite the success state during the 1300
        // ms before the callback.
        statusView.removeCallbacks(resetHintTask);
        iconView.setColorFilter(null);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(R.color.success_color, null));
        statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFingerprintSucceeded();
            }
        }, 1300);
    }

    public interface FingerprintCallback {
        void onFingerprintSucceeded();
        void onFingerprintLockedOut(int errorCode);
        void onFingerprintUnavailable();
    }

}
