/*
 * Shows a four-slot PIN keypad that either unlocks the app or, when no lock is pending, takes a
 * new PIN twice and stores it. Taps go through onClick and handleButtonClick into addDigit and
 * deleteDigit, which fill four digit fields and paint four bullet images. The fourth digit
 * schedules verifyPassCodeDelayed, which compares or saves the code half a second later and then
 * clears the fields; the stored value KEY_IS_LOCKED picks the mode, and both outcomes end in
 * AppUtils.finishWithLockState. A fingerprint path creates Android KeyStore AES keys during
 * onCreate and unlocks once a key-bound cipher can encrypt after authentication. A 30-second
 * countdown, started by a fingerprint lockout or by repeated wrong PINs, blocks checking, and
 * forgot-PIN logs out with results arriving over an Otto event bus that is registered only between
 * onResume and onPause.
 */
package com.dorbedex.dorbedex

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.fingerprint.FingerprintAuthenticator
import app.fingerprint.FingerprintDialog
import app.fingerprint.FingerprintDialog.Stage
import app.model.Organization
import app.model.user.AuthView
import app.model.user.EventBusProvider
import app.util.MessageDialog
import app.util.AppUtils
import app.util.DeviceIdProvider
import app.util.ErrorMessages
import app.util.LoadingDialog
import app.util.LocaleHelper
import util.RefreshFlags
import app.util.UpdateDialogCallback
import com.raltaria.CircleRippleLayout
import com.squareup.otto.Subscribe
import io.id123.unionid.R
import app.account.SharedPreferenceData
import java.security.KeyStore
import java.security.KeyStoreException
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import account.AccountManager
import account.ApiStatus
import account.LogoutResult
import app.analytics.Analytics
import app.util.ErrorLogger

/**
 * One instance is the keypad click listener, the fingerprint callback target and the AuthView that
 * shows and hides the loading dialog, so all three kinds of event act on the same digit fields and
 * countdown state.
 */
public class PassCodeActivity : AppCompatActivity(),
    FingerprintAuthenticator.FingerprintCallback, View.OnClickListener, AuthView {
    /**
     * Title text that also holds flow state. In setup mode, verifyPassCodeDelayed treats the next
     * code as a confirmation only when this text equals the confirm-PIN string, so changing that
     * string or this text elsewhere changes the flow.
     */
    private lateinit var fourDigitPassCodeText: TextView
    private lateinit var oneButton: CircleRippleLayout
    private lateinit var twoButton: CircleRippleLayout
    private lateinit var threeButton: CircleRippleLayout
    private lateinit var fourButton: CircleRippleLayout
    private lateinit var fiveButton: CircleRippleLayout
    private lateinit var sixButton: CircleRippleLayout
    private lateinit var sevenButton: CircleRippleLayout
    private lateinit var eightButton: CircleRippleLayout
    private lateinit var nineButton: CircleRippleLayout
    private lateinit var zeroButton: CircleRippleLayout
    /**
     * Fingerprint button inside fingerLayout. initKeyStore hides or shows it, and a tap disables
     * it for one second.
     */
    private lateinit var fingerPrintImage: CircleRippleLayout
    private lateinit var crossButtonImage: TextView
    private lateinit var backButtonImage: TextView
    private lateinit var fingerLayout: LinearLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var loadingDialog: LoadingDialog

    private lateinit var oneText: TextView
    private lateinit var twoText: TextView
    private lateinit var threeText: TextView
    private lateinit var fourText: TextView
    private lateinit var fiveText: TextView
    private lateinit var sixText: TextView
    private lateinit var sevenText: TextView
    private lateinit var eightText: TextView
    private lateinit var nineText: TextView
    private lateinit var zeroText: TextView

    //**************************** SOFTWARE KEY GENERATOR *********************************************************
    private lateinit var keyStore: KeyStore
    /**
     * Cipher bound to the key_not_invalidated alias. authenticateWithFingerprint initialises it
     * for encryption just before each fingerprint dialog.
     */
    private lateinit var notInvalidatedCipher: Cipher
    private lateinit var keyGenerator: KeyGenerator
    /**
     * Set on API 24+ when there is no secure lock screen or no enrolled fingerprint; a fingerprint
     * tap then shows a snackbar instead of a dialog.
     */
    private var needsFingerprintRegistration = false
    /**
     * True while the 30-second countdown runs. During that time verifyPassCodeDelayed checks no
     * PIN and authenticateWithFingerprint opens no dialog; each shows remainingSeconds in a toast
     * instead.
     */
    private var isCountingDown = false
    private lateinit var countDownRunnable: Runnable
    /**
     * Seconds left in the countdown. onFingerprintLockedOut sets it to 30, and its runnable lowers
     * it by one each second.
     */
    private var remainingSeconds = 0
    private lateinit var preferences: SharedPreferences
    /**
     * A single map kept for the activity's lifetime and shared by both logout paths, so each
     * success overwrites the same device-id and status keys before tracking.
     */
    private val successParams: HashMap<String, Any> = HashMap<String, Any>()
    /**
     * Reused for every logout error, so the status and cause keys are overwritten on each event.
     */
    private val failureParams: HashMap<String, Any> = HashMap<String, Any>()
    private var sharedPreferenceData = SharedPreferenceData()
    private lateinit var bulletOne : ImageView
    private lateinit var bulletTwo : ImageView
    private lateinit var bulletThree : ImageView
    private lateinit var bulletFour : ImageView
    private lateinit var forgotPinText : TextView
    private lateinit var enterFourDigitText : TextView
    /**
     * Used only by ResetPinCallback.onPositive to send the logout request.
     */
    private var myDeviceHelper = AccountManager()
    /**
     * The four slots fill in order. Each holds the word handleButtonClick picks, not a numeral, so
     * keys 1, 2, 3, 4 give FirstSecondThirdFourth; that joined string is what is saved as
     * PASS_CODE and compared later.
     */
    private var firstDigit = ""
    private var secondDigit = ""
    private var thirdDigit = ""
    private var fourthDigit = ""
    /**
     * In setup mode, holds the first entry until the confirmation entry is compared against it.
     */
    private var confirmPassCode = ""
    companion object {
        private val TAG: String = PassCodeActivity::class.java.simpleName
        private var activityClassName: String =
                "com.dorbedex.dorbedex.PassCodeActivity1"
        /**
         * Set by onResume and cleared by onPause through setForegroundFlag; isForeground and
         * isPrompShown read it.
         */
        private var foreground = false

        fun isForeground(): Boolean {
            return foreground
        }

        // The lock screen is on screen; the dashboard then opens no second one.
        val isPrompShown: Boolean
            get() = foreground

        private fun setForegroundFlag(foreground: Boolean) {
            this.foreground = foreground
        }
    }

    /**
     * Prepares the KeyStore, key generator and cipher, decides fingerprint visibility and whether
     * registration is needed, and creates both keys only when a secure lock screen and enrolled
     * fingerprints exist. It reads fingerLayout, so bindViews must run first.
     */
    private fun initKeyStore() {
        // Failures here throw RuntimeException, and onCreate catches and logs it, so the keypad
        // still works without fingerprint support.
        keyStore = try {
            KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }
        keyGenerator = try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: Exception) {
            throw RuntimeException("Failed to get an instance of KeyGenerator", e)
        }
        try {
            Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE)
            // AES/GCM/NoPadding matches the block mode and padding given to the keys in
            // generateKey; the cipher is initialised later, per attempt.
            notInvalidatedCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE)

        } catch (e: Exception) {
            // A cipher failure is only logged, and setup goes on to the preference and visibility
            // steps.
            ErrorLogger.logger.log(e.message)
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val sdk = Build.VERSION.SDK_INT
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        val fingerprintManager = getSystemService(FingerprintManager::class.java)
        // FingerprintManager checks here run only on API 24+; on older releases fingerLayout keeps
        // its layout visibility.
        if (sdk >= Build.VERSION_CODES.N) {
            if (!fingerprintManager.isHardwareDetected) {
                fingerLayout.visibility = View.GONE
            } else {
                // Hardware alone does not show the button; it appears only in unlock mode, when
                // KEY_IS_LOCKED holds IS_LOCKED, compared ignoring case.
                if (sharedPreferenceData.getValue(this,"KEY_IS_LOCKED").equals("IS_LOCKED",true)) {
                    fingerLayout.visibility = View.VISIBLE
                }
            }
        }

        // Returning here skips key creation, so on API 24+ a fingerprint tap only shows the
        // registration snackbar.
        if (!keyguardManager.isKeyguardSecure) {
            // No secure lock screen has been set up.
            needsFingerprintRegistration = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            return
        }

        // Now the protection level is known, check if the fingerprint hardware is available and has fingerprints enrolled.
        if (!fingerprintManager.hasEnrolledFingerprints()) { // This happens when no fingerprints are registered.
            // Same rule as the unsecured case: only API 24+ marks registration as needed before
            // returning without keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                needsFingerprintRegistration = true
            }
            return
        }

        // Reached only with a secure lock screen and at least one enrolled fingerprint.
        needsFingerprintRegistration = false

        // Two keys are created on each call. default_key is invalidated when new fingerprints are
        // enrolled, while key_not_invalidated survives enrollment and is the only one fingerprint
        // taps use.
        generateKey("default_key", true)
        generateKey("key_not_invalidated", false)

        if (sharedPreferenceData.getValue(this,"KEY_IS_LOCKED").equals("IS_LOCKED",true)) {
            fingerLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the KeyStore, fetches the named key and initialises the cipher for encryption. Any
     * exception gives false, including a missing alias, since a null key fails the SecretKey cast;
     * authenticateWithFingerprint then opens the new-fingerprint stage instead.
     */
    private fun initCipherWithKey(cipher: Cipher, name: String): Boolean {
        return try {
            keyStore.load(null)
            val key = keyStore.getKey(name, null) as SecretKey
            cipher.init(Cipher.ENCRYPT_MODE, key)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Looks up every view and fills the digit labels. It runs before setClickListeners and
     * initKeyStore, which both use these fields.
     */
    private fun bindViews() {
        fourDigitPassCodeText = findViewById(R.id.four_digit_passcode)
        forgotPinText= findViewById(R.id.forgot_pin_text)
        enterFourDigitText = findViewById(R.id.enter_4_digit)
        bulletOne = findViewById(R.id.bullet_one)
        bulletTwo = findViewById(R.id.bullet_two)
        bulletThree = findViewById(R.id.bullet_three)
        bulletFour = findViewById(R.id.bullet_four)
        oneButton = findViewById(R.id.one)
        twoButton = findViewById(R.id.two)
        threeButton = findViewById(R.id.three)
        fourButton = findViewById(R.id.four)
        fiveButton = findViewById(R.id.five)
        sixButton = findViewById(R.id.six)
        sevenButton = findViewById(R.id.seven)
        eightButton = findViewById(R.id.eight)
        nineButton = findViewById(R.id.nine)
        zeroButton = findViewById(R.id.zero)
        crossButtonImage = findViewById(R.id.cross_button)
        // The accessibility description is the label string followed directly by the button
        // string, with no separator added here.
        AppUtils.setAccessibilityDescription(crossButtonImage,getString(R.string.id123_delete)+getString(R.string.button))
        backButtonImage = findViewById(R.id.back_button)
        AppUtils.setAccessibilityDescription(backButtonImage,getString(R.string.cancel)+getString(R.string.button))
        fingerPrintImage = findViewById(R.id.finger_print_image)
        fingerLayout = findViewById(R.id.linear_finger)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        oneText = findViewById(R.id.tv_one)
        twoText = findViewById(R.id.tv_two)
        threeText = findViewById(R.id.tv_three)
        fourText = findViewById(R.id.tv_four)
        fiveText = findViewById(R.id.tv_five)
        sixText = findViewById(R.id.tv_six)
        sevenText = findViewById(R.id.tv_seven)
        eightText = findViewById(R.id.tv_eight)
        nineText = findViewById(R.id.tv_nine)
        zeroText = findViewById(R.id.tv_zero)
        // Digit labels use the saved app locale rather than the system one, so format(1) shows
        // that locale's own numeral, and each label's description is built from that text.
        val locale = Locale(LocaleHelper.getSavedLocale(this))
        oneText.text = NumberFormat.getInstance(locale).format(1)
        AppUtils.setAccessibilityDescription(oneText,oneText.text.toString() + getString(R.string.button))
        twoText.text = NumberFormat.getInstance(locale).format(2)
        AppUtils.setAccessibilityDescription(twoText,twoText.text.toString() + getString(R.string.button))
        threeText.text = NumberFormat.getInstance(locale).format(3)
        AppUtils.setAccessibilityDescription(threeText,threeText.text.toString() + getString(R.string.button))
        fourText.text = NumberFormat.getInstance(locale).format(4)
        AppUtils.setAccessibilityDescription(fourText,fourText.text.toString() + getString(R.string.button))
        fiveText.text = NumberFormat.getInstance(locale).format(5)
        AppUtils.setAccessibilityDescription(fiveText,fiveText.text.toString() + getString(R.string.button))
        sixText.text = NumberFormat.getInstance(locale).format(6)
        AppUtils.setAccessibilityDescription(sixText,sixText.text.toString() + getString(R.string.button))
        sevenText.text = NumberFormat.getInstance(locale).format(7)
        AppUtils.setAccessibilityDescription(sevenText,sevenText.text.toString() + getString(R.string.button))
        eightText.text = NumberFormat.getInstance(locale).format(8)
        AppUtils.setAccessibilityDescription(eightText,eightText.text.toString() + getString(R.string.button))
        nineText.text = NumberFormat.getInstance(locale).format(9)
        AppUtils.setAccessibilityDescription(nineText,nineText.text.toString() + getString(R.string.button))
        zeroText.text = NumberFormat.getInstance(locale).format(0)
        AppUtils.setAccessibilityDescription(zeroText,zeroText.text.toString() + getString(R.string.button))
    }

    /**
     * Turns each tap into a digit word for addDigit. Fingerprint, back and delete taps return
     * before that call, and any other id, such as the forgot-PIN text, is ignored.
     */
    private fun handleButtonClick(v: View) {
        var digit = ""
        when (v.id) {
            R.id.one -> {
                digit = "First"
            }
            R.id.two -> {
                digit = "Second"
            }
            R.id.three -> {
                digit = "Third"
            }
            R.id.four -> {
                digit = "Fourth"
            }
            R.id.five -> {
                digit = "Five"
            }
            R.id.six -> {
                digit = "Six"
            }
            R.id.seven -> {
                digit = "Seven"
            }
            R.id.eight -> {
                digit = "Eight"
            }
            R.id.nine -> {
                digit = "Nine"
            }
            R.id.zero -> {
                digit = "Zero"
            }
            R.id.finger_print_image ->
            {
                // Disabling the button for 1000 ms stops a double tap from opening two fingerprint
                // dialogs.
                fingerPrintImage.isEnabled = false
                Handler().postDelayed({
                    fingerPrintImage.isEnabled = true
                }, 1000)
                // Set by initKeyStore; when true no cipher work is tried.
                if(needsFingerprintRegistration) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        resources.getString(R.string.finger_print_register),
                        true)
                }
                else {
                    authenticateWithFingerprint(notInvalidatedCipher, "key_not_invalidated")
                }
                // Returning skips addDigit, so a fingerprint tap never fills a PIN slot.
                return
            }
            R.id.back_button -> {
                onBackPressed()
                return
            }
            R.id.cross_button -> {
                deleteDigit()
                return
            }
            else -> return
        }

        addDigit(digit)
    }

    /**
     * Wraps the cipher in a CryptoObject for FingerprintDialog. If the key can be bound, the stage
     * comes from the use-fingerprint preference, which defaults to true; otherwise the dialog
     * opens in NEW_FINGERPRINT_ENROLLED.
     */
    private fun authenticateWithFingerprint(cipher: Cipher, name: String) {
        val dialog: FingerprintDialog
        if (initCipherWithKey(cipher, name)) {
            dialog = FingerprintDialog()
            val cryptoObject = FingerprintManager.CryptoObject(cipher)
            dialog.setCryptoObject(cryptoObject)
            val useFingerprintPreferenceKey: Int = R.string.use_fingerprint_to_authenticate_key
            // The preference key is a string resource, resolved with getString before the lookup.
            val useFingerprintPreference =
                preferences.getBoolean(getString(useFingerprintPreferenceKey), true)
            val stage: Stage =
                if (useFingerprintPreference) Stage.FINGERPRINT else Stage.PASSWORD
            dialog.setStage(stage)
            // The countdown is checked only after the dialog is built, so during a lockout the
            // built dialog is dropped and never shown.
            if(isCountingDown) {
                Toast.makeText(this,"Too many attempts. Try again after $remainingSeconds Sec", 0).show()
                return
            }
        } else {
            // Reached when initCipherWithKey fails, for example when the alias has no key; the
            // uninitialised cipher is still wrapped for the dialog.
            dialog = FingerprintDialog()
            val cryptoObject = FingerprintManager.CryptoObject(cipher)
            dialog.setCryptoObject(cryptoObject)
            dialog.setStage(Stage.NEW_FINGERPRINT_ENROLLED)
            if(isCountingDown) {
                Toast.makeText(this,"Too many attempts. Try again after $remainingSeconds Sec", 0).show()
                return
            }
        }
        dialog.show(fragmentManager, "myFragment")
    }

    /**
     * Clears the last filled slot and repaints the bullets to match. With three digits entered,
     * thirdDigit is cleared, bullets one and two stay blue, and three and four turn white; with
     * none entered it returns before any repaint.
     */
    private fun deleteDigit() {
        if(firstDigit.isNotEmpty() && secondDigit.isNotEmpty() && thirdDigit.isNotEmpty() && fourthDigit.isNotEmpty())
        {
            fourthDigit = ""
            bulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            bulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            bulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            bulletFour.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
        }
        else if (firstDigit.isNotEmpty() && secondDigit.isNotEmpty() && thirdDigit.isNotEmpty()) {
            thirdDigit = ""
            bulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            bulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            bulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
        } else if (firstDigit.isNotEmpty() && secondDigit.isNotEmpty()) {
            secondDigit = ""
            bulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            bulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
            bulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
        } else if (firstDigit.isNotEmpty()) {
            firstDigit = ""
            bulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
            bulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
            bulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
        } else {
            return
        }
        // Every branch that removes a digit ends here, so bullet four is white after any deletion.
        bulletFour.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_rectangle_white,
                null
            )
        )
    }

    /**
     * Puts the digit in the first empty slot, checked from slot one upward, and turns its bullet
     * blue. When all four are full the tap does nothing, until verifyPassCodeDelayed clears them.
     */
    private fun addDigit(digit: String) {
        if (firstDigit.isEmpty() && secondDigit.isEmpty() && thirdDigit.isEmpty() && fourthDigit.isEmpty()
        ) {
            firstDigit = digit
            bulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
        } else if (secondDigit.isEmpty() && thirdDigit.isEmpty() && fourthDigit.isEmpty()
        ) {
            secondDigit = digit
            bulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
        } else if (thirdDigit.isEmpty() && fourthDigit.isEmpty()) {
            thirdDigit = digit
            bulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
        } else if (fourthDigit.isEmpty()) {
            fourthDigit = digit
            bulletFour.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_blue,
                    null
                )
            )
            // Only the fourth digit starts a check, so shorter codes are never compared or saved.
            verifyPassCodeDelayed()
        }

    }



    /**
     * forgotPinText is given this listener here, but setupForgotPinLink later replaces it with its
     * own lambda, so handleButtonClick never handles that id.
     */
    private fun setClickListeners() {
        oneButton.setOnClickListener(this)
        twoButton.setOnClickListener(this)
        threeButton.setOnClickListener(this)
        fourButton.setOnClickListener(this)
        fiveButton.setOnClickListener(this)
        sixButton.setOnClickListener(this)
        sevenButton.setOnClickListener(this)
        eightButton.setOnClickListener(this)
        nineButton.setOnClickListener(this)
        zeroButton.setOnClickListener(this)
        crossButtonImage.setOnClickListener(this)
        fingerPrintImage.setOnClickListener(this)
        backButtonImage.setOnClickListener(this)
        forgotPinText.setOnClickListener(this)
    }

    /**
     * Fingerprint unlock: clears the shared lock flag and finishes with OK. Unlike the PIN path,
     * it leaves PASS_CODE_FAILURES unchanged.
     */
    private fun returnPassCodeResult() {
        BaseActivity2.lockState.isLocked = false
        AppUtils.finishWithLockState(this, "PASS_CODE_KEY", "OK", false)
    }
    /**
     * Styles the forgot-PIN string in blue, underlined and bold, and wires its tap to the reset
     * confirmation dialog.
     */
    private fun setupForgotPinLink() {
        val string = SpannableString(getString(R.string.forgot_pin))
        string.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        string.setSpan(UnderlineSpan(), 0, string.length, 0)
        string.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, string.length, 0)
        string.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, string.length, 0)
        // append adds the styled string after any text the layout already gave the view.
        forgotPinText.append(string)
        AppUtils.setAccessibilityDescription(forgotPinText,getString(R.string.forgot_pin) + getString(R.string.link))
        forgotPinText.movementMethod = LinkMovementMethod.getInstance()
        // This lambda replaces the listener set in setClickListeners, since a view keeps only one
        // click listener.
        forgotPinText.setOnClickListener {
            forgotPinText.isEnabled = false
            Handler().postDelayed({
                forgotPinText.isEnabled = true
            }, 1000)
            // Only the OK choice acts: ResetPinCallback.onPositive runs the logout, and Cancel
            // does nothing.
            MessageDialog(this, resources.getString(R.string.reset_pin),resources.getString(R.string.tap_ok_to_log_out_from_your_current_session),resources.getString(R.string.ok), resources.getString(R.string.cancel), ResetPinCallback(this))
        }
    }

    /**
     * Left empty; unlocking goes through onAuthenticationResult.
     */
    override fun onFingerprintSucceeded() {
    }

    /**
     * loadingDialog is assigned only in showProgress, so that must run first. A finishing activity
     * skips the show, and an IllegalArgumentException is logged rather than thrown.
     */
    override fun showLoading() {
        try {
            if (!isFinishing)
                loadingDialog.show()


        } catch (e: IllegalArgumentException) {

            ErrorLogger.logger.log(e.message)

        }

    }
     /**
      * Keeps the activity so the dialog callback can reach its private helper, preferences and
      * analytics map; of the callback methods only onPositive does anything.
      */
     class ResetPinCallback(private val activity: PassCodeActivity) :
        UpdateDialogCallback {
        override fun onMessage(input: CharSequence) {}
        override fun onResult(
            i: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization
        ) {
        }

        override fun onPositive() {
            // The server forgets this device too; the session here is cleared at once, whatever it answers.
            activity.myDeviceHelper.logout(activity, "unionid123", AppUtils.getVersionCodeName(activity, false), activity.getString(R.string.app_type),
                activity.sharedPreferenceData.getString(activity, "USER_TOKEN"), activity.sharedPreferenceData.getString(activity, "DEVICE_TOKEN"),
                activity, activity.sharedPreferenceData.getString(activity, "DEFAULT_REGION"))
            // Cancels every notification the app has posted before local data is cleared.
            val notificationManager = activity.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.cancelAll()
            // Clears local data at once, with an empty message and false as the last argument,
            // unlike the success event, which passes the server message and true.
            AppUtils.logoutAndClearData(activity, "", activity.sharedPreferenceData, false)
            // Success is tracked and flushed right away, before any server reply arrives.
            activity.successParams["device-id"] = DeviceIdProvider().getDeviceId(activity)
            activity.successParams["status"] = "success"
            Analytics.track(Analytics.logoutEvent, activity.successParams)
            Analytics.flush()
        }

        override fun onNegative() {}

    }

    /**
     * Runs when a logout request reports an error, but only while the activity is registered on
     * the bus, between onResume and onPause.
     */
    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: ApiStatus) {
        val errorCodes: List<String> = ErrorMessages().skippableErrorCodes
        // Codes listed in skippableErrorCodes are handled as a logout only when SUCCESS_DASHBOARD
        // is non-empty; otherwise, like all other codes, they only show a snackbar.
        val handleSpecialException = errorCodes.contains(myDeviceErrorEvent.errorCode)
        if (handleSpecialException) {
            val successDashboard = sharedPreferenceData.getValue(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                AppUtils.handleLogoutByMessage(
                    this,
                    sharedPreferenceData,
                    myDeviceErrorEvent.errorCode,
                    myDeviceErrorEvent.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        this,
                        myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage
                    ),
                    true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    this,
                    myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage
                ),
                true
            )
        }
        // The failure is tracked on every path, including a skippable code that led to
        // handleLogoutByMessage.
        failureParams["status"] = "failure"
        failureParams["cause"] =
            ErrorMessages.getErrorMessage(
                this,
                myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage
            )
        Analytics.track(Analytics.logoutEvent, failureParams)
    }

    @Throws(Exception::class)
    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: LogoutResult) {
        // Only a status equal to success, ignoring case, acts; any other status does nothing here.
        if (myDeviceResponseEvent.logoutDataResponse.status.equals(
                "success",
                true
            )
        ) {
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.cancelAll()
            // Passes the server's message and true, where the dialog path passed an empty message
            // and false.
            AppUtils.logoutAndClearData(
                this,
                myDeviceResponseEvent.logoutDataResponse.message,
                sharedPreferenceData,
                true
            )
            // Tracked and flushed like onPositive, so a reply that arrives while registered
            // records a second success event.
            successParams["device-id"] = DeviceIdProvider().getDeviceId(this)
            successParams["status"] = "success"
            Analytics.track(Analytics.logoutEvent, successParams)
            Analytics.flush()
        }
    }

    /**
     * For status 7, starts a one-second countdown from 30. The first run at 0 ms lowers it to 29
     * and sets isCountingDown; after 30 runs it reaches 0, and the next run about 30 s in clears
     * the flag. Any other status does nothing.
     */
    override fun onFingerprintLockedOut(status: Int) {
        // 7: locked out after too many attempts
        if(status == 7) {
            val handler = Handler()
            // The runnable reposts the countDownRunnable field, not itself, so later ticks follow
            // whatever runnable the field holds.
            countDownRunnable = Runnable {
                if (remainingSeconds >= 1) {
                    remainingSeconds--
                    isCountingDown = true
                    handler.postDelayed(countDownRunnable, 1000)
                } else {
                    isCountingDown = false
                }
            }
            // Set before posting so the first tick already sees 30.
            remainingSeconds = 30
            handler.postDelayed(countDownRunnable, 0)
        }
    }

    override fun onFingerprintUnavailable() {}

    /**
     * Back chooses among four outcomes. Coming from settings to disable the PIN, it always
     * cancels; otherwise, when hasPhoto() is true, it resets that flag, sets IS_LOCKED and
     * finishes with OK; in unlock mode it closes the whole task; and in any other case it cancels.
     */
    override fun onBackPressed() {
        if (!intent.hasExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN")) {
            // The !! makes a null AppState instance throw here rather than fall through.
            if (AppState.getInstance()!!.hasPhoto()) {
                try {
                    AppState.getInstance()?.setHasPhoto(false)
                    sharedPreferenceData.putValue(this,"KEY_IS_LOCKED","IS_LOCKED")
                    AppUtils.finishWithLockState(
                        this,
                        "PASS_CODE_KEY",
                        "OK", true
                    )
                } catch (e: Exception) {
                }
            } else if (sharedPreferenceData.getValue(this,"KEY_IS_LOCKED").equals("IS_LOCKED",true)) {
                try {

                    // finishAffinity closes this activity and the ones below it in the task with
                    // the same affinity, so back from the lock screen cannot reveal locked
                    // content.
                    finishAffinity()
                } catch (e: Exception) {
                }
            } else {
                AppUtils.finishWithLockState(
                    this,
                    "PASS_CODE_KEY",
                    "CANCEL", true
                )
            }
        } else {
            AppUtils.finishWithLockState(
                this,
                "PASS_CODE_KEY",
                "CANCEL", true
            )
        }
    }
    override fun onClick(v: View) {
        handleButtonClick(v)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps view. Because
        // "staging" contains "stage", the condition is false only when the package name contains
        // "staging", ignoring case, so every other name, including one with just "stage", gets the
        // flag.
        if (!applicationContext.packageName.contains(
                "staging",
                true
            ) || !applicationContext.packageName.contains("stage", true)
        ) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Views must exist before bindViews, and bindViews before setClickListeners and
        // initKeyStore, which read the bound fields.
        setContentView(R.layout.activity_pass_code_screen)
        bindViews()

        setClickListeners()
        AppUtils.setStatusBarColorWithFlags(this, resources.getColor(R.color.white))
        // Unlock mode shows the unlock title and forgot-PIN link; otherwise, when hasPhoto() is
        // true, the title becomes the change-PIN text, and in both setup cases the layout keeps
        // the entry prompt.
        if (sharedPreferenceData.getValue(this,"KEY_IS_LOCKED").equals("IS_LOCKED",true)) {
            fourDigitPassCodeText.text = resources!!.getString(R.string.enter_pin_code_to_unlock)
            forgotPinText.visibility = View.VISIBLE
            enterFourDigitText.visibility = View.GONE
        }
        else if(AppState.getInstance()!!.hasPhoto()){
            fourDigitPassCodeText.text = resources!!.getString(R.string.change_id123_pin_code)
        }
        // initKeyStore may throw RuntimeException; it is logged here so the PIN keypad still
        // opens.
        try {
            initKeyStore()
        } catch (e: Exception) {
            ErrorLogger.logger.log(e.message)
        }
        // All four bullets start white, meaning no digit entered.
        bulletOne.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_rectangle_white,
                null
            )
        )
        bulletTwo.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_rectangle_white,
                null
            )
        )
        bulletThree.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_rectangle_white,
                null
            )
        )
        bulletFour.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_rectangle_white,
                null
            )
        )
        // Runs after setClickListeners, so its forgot-PIN listener is the one kept.
        setupForgotPinLink()
    }
    /**
     * Returns true without inflating items, so the menu stays empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Sets both the in-memory refresh flag and the stored IS_REFRESH value when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        RefreshFlags.isRefresh = true
        sharedPreferenceData.putBoolean(this,"IS_REFRESH",true)
    }

    /**
     * On success, encrypting with the returned cipher proves the auth-bound key was unlocked; only
     * then does encryptTestMessage finish with OK. A failure does nothing here.
     */
    fun onAuthenticationResult(success: Boolean, crypto: FingerprintManager.CryptoObject?) {
        if (success) {
            val cipher = crypto!!.cipher
            encryptTestMessage(cipher!!)
        }
    }

    /**
     * Unregistering here means logout results that arrive while paused never reach this activity's
     * handlers.
     */
    override fun onPause() {
        super.onPause()
        setForegroundFlag(false)
        EventBusProvider.getInstance().unregister(this)
    }

    /**
     * Registration pairs with the unregister in onPause and sets foreground for isPrompShown.
     */
    override fun onResume() {
        super.onResume()
        setForegroundFlag(true)
        EventBusProvider.getInstance().register(this)
    }

    /**
     * Like showLoading: skipped while finishing, and an IllegalArgumentException is only logged.
     */
    override fun hideProgress() {
        try {
            if (!isFinishing)
                loadingDialog.dismiss()
        } catch (e: IllegalArgumentException) {
            ErrorLogger.logger.log(e.message)
        }
    }

    /**
     * Assigns the dialog that showLoading and hideProgress later use.
     */
    override fun showProgress() {
        loadingDialog = LoadingDialog.showLoading(this)
    }

    /**
     * Creates an AES key under the alias for encryption and decryption in GCM without padding,
     * usable only after user authentication. Creating it again under the same alias replaces the
     * old key, and errors are logged and swallowed.
     */
    fun generateKey(keyName: String, invalidatedByBiometricEnrollment: Boolean) {
        try {
            keyStore.load(null)

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            val builder: KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(
                keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // setInvalidatedByBiometricEnrollment exists only from API 24, so older releases keep
            // the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
            }
            keyGenerator.init(builder.build())
            keyGenerator.generateKey()
        } catch (e: Exception) {
            ErrorLogger.logger.log(e.message)
        }
    }

    /**
     * Runs the authenticated cipher over a fixed message. Completing doFinal is the proof of
     * authentication; its output is discarded, and the failures caught here only show a toast and
     * log.
     */
    private fun encryptTestMessage(encryptCipher: Cipher) {
        try {
            val cipher = encryptCipher
            var secretByte = "Very secret message".toByteArray(Charsets.UTF_8)
            // The assignment is overwritten and never read; the call matters only because it
            // succeeds or throws.
            secretByte = cipher.doFinal(secretByte)

            returnPassCodeResult()
        } catch (e: BadPaddingException) {
            Toast.makeText(
                this,
                "Failed to encrypt the data with the generated key. Retry the purchase",
                Toast.LENGTH_LONG
            ).show()
            Log.e(TAG, "Failed to encrypt the data with the generated key." + e.message)
        } catch (e: IllegalBlockSizeException) {
            Toast.makeText(
                this,
                "Failed to encrypt the data with the generated key. Retry the purchase",
                Toast.LENGTH_LONG
            ).show()
            Log.e(TAG, "Failed to encrypt the data with the generated key." + e.message)
        }
    }

    /**
     * Waits 500 ms so the fourth bullet shows blue before the code is checked and all slots reset.
     */
    private fun verifyPassCodeDelayed() {
        Handler().postDelayed({
            // Unlock mode compares the code with the stored PASS_CODE; setup mode runs the
            // enter-then-confirm flow.
            if (sharedPreferenceData.getValue(this,"KEY_IS_LOCKED").equals("IS_LOCKED",true))
            {
                // During the countdown no comparison is made and no failure is counted, though the
                // entered digits are still cleared below.
                if (isCountingDown) {
                    Toast.makeText(this,"Too many attempts. Try again after $remainingSeconds Sec", 0).show()
                }
                else if (sharedPreferenceData.getValue(this,"PASS_CODE").equals(firstDigit+secondDigit+thirdDigit+fourthDigit,true))
                {
                    // A correct PIN resets the stored failure count before unlocking.
                    sharedPreferenceData.putInt(this, "PASS_CODE_FAILURES", 0)
                    BaseActivity2.lockState.isLocked = false
                    AppUtils.finishWithLockState(this,"PASS_CODE_KEY","OK", false)
                }
                else
                {
                    AppUtils.showSnackbar(resources.getString(R.string.please_enter_correct_passcode), this, true)
                    // From the fifth wrong PIN in a row, each one locks the keypad for 30 s, as a fingerprint lockout does.
                    val failures = sharedPreferenceData.getInt(this, "PASS_CODE_FAILURES") + 1
                    // The count is kept in preferences, so it survives restarts until a correct
                    // PIN resets it. With 4 stored, this miss writes 5 and starts the countdown,
                    // and so does each later miss.
                    sharedPreferenceData.putInt(this, "PASS_CODE_FAILURES", failures)
                    if (failures >= 5) onFingerprintLockedOut(7)
                }
            } else {
                // Focus moves to the title, whose text the setup path may change below.
                fourDigitPassCodeText.isFocusable = true
                fourDigitPassCodeText.requestFocus()
                // The title text decides the step: the confirm string means this entry is the
                // second one.
                if (fourDigitPassCodeText.text.toString().equals(
                        resources.getString(R.string.confirm_4_digit_pin_code), true
                    )
                ) {
                    // Codes are compared ignoring case. A match saves the joined words as
                    // PASS_CODE, clears the lock flag and finishes with OK.
                    if (confirmPassCode.equals(
                            firstDigit + secondDigit + thirdDigit + fourthDigit,
                            true
                        )
                    ) {
                        sharedPreferenceData.putValue(
                            this,
                            "PASS_CODE",
                            firstDigit + secondDigit + thirdDigit + fourthDigit
                        )
                        BaseActivity2.lockState.isLocked = false
                        AppUtils.finishWithLockState(
                            this,
                            "PASS_CODE_KEY",
                            "OK", false
                        )
                    } else {
                        // On a mismatch the title stays on confirm and confirmPassCode is kept, so
                        // the next four digits are compared with the first entry again.
                        AppUtils.showSnackbarOnLayout(
                            coordinatorLayout,
                            resources.getString(R.string.please_confirm_correct_passcode),
                            true
                        )
                    }
                } else {
                    // First entry in setup: kept for comparison, and the title switches to the
                    // confirm prompt that the check above looks for.
                    confirmPassCode = firstDigit + secondDigit + thirdDigit + fourthDigit
                    fourDigitPassCodeText.text =
                        resources.getString(R.string.confirm_4_digit_pin_code)
                    enterFourDigitText.visibility = View.GONE
                }
            }
            // All four slots and bullets are reset on every path, including failed and blocked
            // attempts, so the next tap starts at slot one.
            firstDigit = ""
            secondDigit = ""
            thirdDigit = ""
            fourthDigit = ""
            bulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
            bulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
            bulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )
            bulletFour.setImageDrawable(
                VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_rectangle_white,
                    null
                )
            )

        }, 500)
    }

    /**
     * Wraps the base context with the saved locale before onCreate, so resources and strings load
     * in the app's chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getSavedLocale(newBase)))

    }
}
