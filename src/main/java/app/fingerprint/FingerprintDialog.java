/*
 * Sign-in dialog that asks for a fingerprint and falls back to a password field. onAttach takes
 * the hosting PassCodeActivity, and onCreateView builds the views and a FingerprintAuthenticator
 * that calls back into this dialog. onResume starts scanning while the stage is FINGERPRINT, and
 * onPause stops the scan and dismisses. Results go to the activity through onAuthenticationResult:
 * true with the crypto object after a fingerprint match, and false with null after a password
 * submit. The stage field decides which views updateViews shows, what the second button does and
 * whether resuming restarts the scan.
 */
package app.fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbedex.dorbedex.PassCodeActivity;

import io.id123.unionid.R;

public class FingerprintDialog extends DialogFragment implements
        TextView.OnEditorActionListener,
        FingerprintAuthenticator.FingerprintCallback {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    private View fingerprintContainer;
    private View backupContainer;
    private EditText passwordField;
    private FingerprintAuthenticator fingerprintHandler;

    /**
     * Starts as FINGERPRINT. setStage must be called before onCreateView, because the views follow
     * the stage only there and in showPasswordMode.
     */
    private Stage stage = Stage.FINGERPRINT;

    private TextView passwordDescription;
    private TextView newFingerprintDescription;

    private PassCodeActivity activity;
    private CheckBox useFingerprintCheck;
    private Button cancelButton;
    private Button secondButton;
    private SharedPreferences preferences;

    private InputMethodManager inputMethodManager;
    private FingerprintManager.CryptoObject cryptoObject;

    private final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordField, 0);
        }
    };

    /**
     * Set when a lockout or unavailable callback arrives while paused; onResume then dismisses
     * instead of restarting the scan.
     */
    private boolean dismissPending = false;
    private boolean paused = false;

    private boolean isNonEmpty(String text) {
        return text.length() > 0;
    }

    private void showPasswordMode() {
        stage = Stage.PASSWORD;
        updateViews();
        passwordField.requestFocus();
        passwordField.postDelayed(showKeyboardTask, 500);
        // Stops the scan so that no fingerprint result arrives while the password is being
        // entered.
        fingerprintHandler.stopListening();
    }

    private void updateViews() {
        switch (stage) {
            case FINGERPRINT:
                cancelButton.setText(android.R.string.cancel);
                secondButton.setVisibility(View.GONE);
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                break;
            // NEW_FINGERPRINT_ENROLLED falls through to share the password layout. It also swaps
            // the password description for the new-fingerprint text and shows the opt-in checkbox.
            case NEW_FINGERPRINT_ENROLLED:
            case PASSWORD:
                cancelButton.setText(android.R.string.cancel);
                secondButton.setText(R.string.ok);
                secondButton.setVisibility(View.VISIBLE);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
                    passwordDescription.setVisibility(View.GONE);
                    newFingerprintDescription.setVisibility(View.VISIBLE);
                    useFingerprintCheck.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void submitPassword() {
        String password = passwordField.getText().toString();
        boolean validPassword = isNonEmpty(password);

        // Empty input returns early, and the dialog stays open.
        if (!validPassword) {
            return;
        }

        // In the new-enrollment stage, the checkbox choice is saved to the default preferences
        // either way. Only when it is checked does the activity generate default_key and the stage
        // go back to FINGERPRINT.
        if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key),
                    useFingerprintCheck.isChecked());
            editor.apply();

            if (useFingerprintCheck.isChecked()) {
                activity.generateKey("default_key", true);
                stage = Stage.FINGERPRINT;
            }
        }

        passwordField.setText("");
        // The password path reports false with no crypto object.
        activity.onAuthenticationResult(false, null);
        dismiss();
    }

    @Override
    public void onFingerprintSucceeded() {
        // The success callback arrives 1300 ms after the match, so the dialog may already be gone;
        // isAdded guards both the activity call and dismiss.
        if (isAdded()) {
            activity.onAuthenticationResult(true, cryptoObject);
            dismiss();
        }
    }

    @Override
    public void onFingerprintLockedOut(int errorCode) {
        // activity is null after onDetach, so the lockout code is only forwarded while the dialog
        // is attached.
        if (activity != null) {
            activity.onFingerprintLockedOut(errorCode);
        }
        if (paused) {
            dismissPending = true;
        } else {
            dismiss();
        }
    }

    @Override
    public void onFingerprintUnavailable() {
        if (paused) {
            dismissPending = true;
        } else {
            dismiss();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host, so this dialog can only be attached to a PassCodeActivity; any other
        // host throws a ClassCastException.
        activity = (PassCodeActivity) getActivity();

        inputMethodManager = context.getSystemService(InputMethodManager.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so stage, crypto object and flags
        // survive while onAttach refreshes activity.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Material_Light_Dialog);
        // Back press and outside touches do not close the dialog; the cancel button dismisses it
        // explicitly.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sign_in));
        View view = inflater.inflate(R.layout.dialog_fingerprint_container,
                container, false);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        secondButton = view.findViewById(R.id.second_dialog_button);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stage == Stage.FINGERPRINT) {
                    showPasswordMode();
                } else {
                    submitPassword();
                }
            }
        });
        fingerprintContainer = view.findViewById(R.id.fingerprint_container);
        backupContainer = view.findViewById(R.id.backup_container);
        passwordField = view.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(this);
        passwordDescription = view.findViewById(R.id.password_description);
        useFingerprintCheck = view.findViewById(R.id.use_fingerprint_in_future_check);
        newFingerprintDescription = view.findViewById(R.id.new_fingerprint_enrolled_description);

        fingerprintHandler = new FingerprintAuthenticator(
                activity.getSystemService(FingerprintManager.class),
                view.findViewById(R.id.fingerprint_icon),
                view.findViewById(R.id.fingerprint_status), this);

        updateViews();

        // With no manager, no hardware or no enrolled fingerprint, the dialog opens straight in
        // password mode.
        if (!fingerprintHandler.isFingerprintAvailable()) {
            showPasswordMode();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the GO action submits and is consumed; other actions return false and get default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            submitPassword();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        fingerprintHandler.stopListening();

        // Dismisses on every pause while still added, so leaving the screen ends the sign-in
        // attempt.
        if (isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A dismissal deferred while paused happens now; otherwise scanning restarts only in the
        // FINGERPRINT stage.
        if (dismissPending) {
            dismiss();
        } else if (stage == Stage.FINGERPRINT) {
            fingerprintHandler.startListening(cryptoObject);
        }
    }

    /**
     * Must be set before onResume, which passes it to startListening. It is also the object handed
     * to the activity on success.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
