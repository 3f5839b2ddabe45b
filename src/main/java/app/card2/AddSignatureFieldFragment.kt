/*
 * Runs the signature step of a card-detail screen: the user either opens a separate drawing screen
 * or types a name, which is shown as a text signature. createContentView drives setup. It finds
 * the views, creates the helpers, binds the card, organization or card-info arguments on a fresh
 * start, and then wires the listeners and prefills the typed name from stored user names.
 * SignatureHelper checks against SharedPreferenceData decide which stored bitmap is shown, and
 * whether Next opens CardCreateFragment or a missing-signature dialog. Saving renders the
 * signature container to a PNG in app files. It then runs SaveSignatureTask, which clears stored
 * card signature data off the main thread and pops the back stack. Wherever a card value is
 * needed, card wins, then organization if set, else cardInfoCard.
 */
package app.card2

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.torrevel.SignatureCanvas
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.squareup.otto.Subscribe
import app.idcard.IdCardController
import app.account.Card
import app.util.MessageDialog
import app.util.AppUtils
import app.util.ActivityUtils
import app.util.DeviceIdProvider
import app.util.UpdateDialogCallback
import app.account.SharedPreferenceData
import app.database.IdeeDatabaseHelper
import app.model.user.AuthPresenter
import app.model.user.AuthView
import app.model.user.CheckUserErrorEvent
import app.model.user.CheckUserSuccessEvent
import account.AccountManager
import account.DeleteCardErrorEvent
import account.UnlinkResult
import app.card.issue.CardEventListener
import app.signature.SignatureHelper
import app.cardinfo.CardInfo
import app.model.Organization
import app.util.ErrorLogger
import io.id123.unionid.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

class AddSignatureFieldFragment : CardDetailFragment(), CardEventListener, View.OnClickListener {
    /**
     * Passed to the presenter in onCardError; createContentView replaces this instance each time
     * the view is created.
     */
    private var cardModel: AccountManager = AccountManager()

    /**
     * Preference store read for user names, device token, auth and user tokens, and signature
     * flags; createContentView also replaces this instance.
     */
    private var secureStorage: SharedPreferenceData = SharedPreferenceData()
    private var signatureStorage: SignatureHelper = SignatureHelper()

    /**
     * Index into organization.cards, taken from SELECT_DATA_POSITION and parsed with toInt() at
     * every use, so it must hold a decimal index whenever organization is non-null.
     */
    private var cardPosition: String = ""
    /**
     * Filled from API_TOKEN only while still empty, then passed on to CardCreateFragment.
     */
    private var apiToken = ""

    /**
     * The draw tab sets this to false and the type tab sets it to true; the next button saves the
     * canvas only while it is false and the canvas has strokes, and otherwise takes the typed-name
     * path.
     */
    private var isDrawMode = true
    /**
     * Lets showSavedSignature load the card's stored signature at most once per fragment instance.
     */
    private var shouldFetchSignature = true
    private var keepCanvasBackground = true
    /**
     * Read from ADD_CARD; in edit mode (false) the card id is stored under CARD_ID and the privacy
     * commitment is bound differently.
     */
    private var isAddingCard = false
    private var wasRecreated = false
    private var isSignatureChanged = false
    /**
     * Set before leaving for help, learn-more or terms so that, on return, createContentView
     * rebinds card info even when saved state exists; the rebind resets it to false.
     */
    private var shouldReloadCard = false

    private var card: Card? = null
    private var cardNameUpper: String? = null
    private var issuanceType: String? = null
    private var cardTitle: String? = null
    private var screenTitle: String? = null
    /**
     * Cached in onAttach and cleared in onDetach, so the many context!! uses throw if reached
     * while detached.
     */
    private var context: Context? = null

    private var organization: Organization? = null
    private var cardInfoCard: CardInfo? = null

    private var authManager: AuthPresenter? = null
    private var presenter: IdCardController? = null
    private var termsTextView: TextView? = null
    private lateinit var signatureCanvas: SignatureCanvas
    private lateinit var toolbar: Toolbar
    private var signatureImageLayout: LinearLayout? = null
    private var addSignatureLayout: LinearLayout? = null
    private var drawBorderLayout: LinearLayout? = null
    private var typeBorderLayout: LinearLayout? = null
    private var textSignatureLayout: LinearLayout? = null
    private var drawSignatureLayout: LinearLayout? = null
    private var textBackgroundLayout: LinearLayout? = null
    private var bgSignLayout: LinearLayout? = null
    private var signatureEditText: AppCompatEditText? = null
    private var textSignatureView: TextView? = null
    private var instituteNameView: TextView? = null
    private var organisationTypeView: TextView? = null
    private var templateNameView: TextView? = null
    private var drawTabText: TextView? = null
    private var typeTabText: TextView? = null
    private var changeSignatureButton: TextView? = null
    private var nextButton: TextView? = null
    private var encodeView: TextView? = null
    private var decodeView: TextView? = null
    private var scrollView: NestedScrollView? = null
    private var signatureImageView: ImageView? = null
    private var textSignatureImageView: ImageView? = null
    private var updateLayout: LinearLayout? = null
    private lateinit var optionsMenu: Menu

    /**
     * Looks up every child view that the later steps use; createContentView calls this on the
     * freshly inflated root before any binding touches these fields. Accessibility descriptions
     * join a label string with the "button" or "image" string.
     */
    override fun onViewCreated(root: View) {
        super.onViewCreated(root)
        // The toolbar belongs to the host activity's layout, so it is found there rather than in
        // root.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        scrollView = root.findViewById(R.id.nested_scrollview)
        instituteNameView = root.findViewById(R.id.institute_name_)
        nextButton = root.findViewById(R.id.next_button)
        AppUtils.setAccessibilityDescription(nextButton, getString(R.string.save_signature) + getString(R.string.button))
        organisationTypeView = root.findViewById(R.id.tv_organisation_type_)
        templateNameView = root.findViewById(R.id.tv_template_name_)
        changeSignatureButton = root.findViewById(R.id.btn_change_signature)
        AppUtils.setAccessibilityDescription(changeSignatureButton, getString(R.string.clear_signature) + getString(R.string.button))
        updateLayout = root.findViewById(R.id.layout_update)
        termsTextView = root.findViewById(R.id.text_terms_use)
        signatureImageLayout = root.findViewById(R.id.layout_signature_image)
        addSignatureLayout = root.findViewById(R.id.linear_add_signature)
        signatureImageView = root.findViewById(R.id.image_view_signature)
        drawBorderLayout = root.findViewById(R.id.lnrDrawBorder)
        AppUtils.setAccessibilityDescription(drawBorderLayout, getString(R.string.draw) + getString(R.string.button))
        typeBorderLayout = root.findViewById(R.id.lnrTextBorder)
        AppUtils.setAccessibilityDescription(typeBorderLayout, getString(R.string.type) + getString(R.string.button))
        drawTabText = root.findViewById(R.id.txtDraw)
        typeTabText = root.findViewById(R.id.txtText)
        textSignatureLayout = root.findViewById(R.id.lnrTextSignature)
        textBackgroundLayout = root.findViewById(R.id.lnrTextBackground)
        bgSignLayout = root.findViewById(R.id.lnrBgSign)
        drawSignatureLayout = root.findViewById(R.id.lnrDrawSignature)
        signatureEditText = root.findViewById(R.id.edtSignature)
        textSignatureView = root.findViewById(R.id.tvTextSignature)
        AppUtils.setAccessibilityDescription(textSignatureView, getString(R.string.signature) + getString(R.string.image))
        textSignatureImageView = root.findViewById(R.id.imgTextSignature)
        signatureCanvas = root.findViewById(R.id.signature_canvas)
        decodeView = root.findViewById(R.id.tc_decode)
        encodeView = root.findViewById(R.id.tv_encode)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        // signatureCanvas must already have been assigned by the one-argument onViewCreated,
        // otherwise this lateinit access throws.
        signatureCanvas.initBitmapOnLayout(signatureCanvas)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_create_card_add_signature_field, container, false).also { root ->
        onViewCreated(root)

        // Fresh helper and presenter instances replace the field initializers every time the view
        // is created.
        signatureStorage = SignatureHelper()
        authManager = AuthPresenter()
        presenter = IdCardController()
        cardModel = AccountManager()

        secureStorage = SharedPreferenceData()

        // && binds tighter than ||, so this reads (fresh start and not recreated) or
        // shouldReloadCard; for example, restored state with shouldReloadCard true still rebinds,
        // and the flag is cleared first.
        if ((savedInstanceState == null) && !wasRecreated || shouldReloadCard) {
            shouldReloadCard = false
            bindCardInfo()
        } else if (ActivityUtils.getTopActivityName(
                context
            ).equals("com.dorbedex.dorbedex.WelcomeAddIdCard", ignoreCase = true)
        ) {
            AppUtils.startActivityAndFinish(activity, DashboardNativeActivity::class.java, null, true)
        } else {
            // popBackStack is asynchronous, so the loop queues one pop per entry counted now; with
            // 3 entries, three pops are queued.
            val fm = requireActivity().supportFragmentManager
            val count = fm.backStackEntryCount
            for (i in 0 until count) {
                fm.popBackStack()
            }
        }
        enableScrollBar()
        bindClickListeners()
        // When card is null, the issuance type comes from cardInfoCard if it is set.
        if (card != null) {
            bindIssuanceType(card!!.issuanceType, isAddingCard)
        } else if (cardInfoCard != null) {
            bindIssuanceType(cardInfoCard!!.issuanceType, isAddingCard)
        }
        // Needs an attached context, because context!! throws otherwise.
        hideDataPrivacyCommitment(context!!, isAddingCard)
        // When organization is null this branch needs cardInfoCard, because the !! on it throws if
        // it is also null.
        when {
            card != null -> {
                bindIssuanceType(card!!.issuanceType, isAddingCard)
            }

            organization == null -> {
                bindIssuanceType(cardInfoCard!!.issuanceType, isAddingCard)
            }

            else -> {
                bindIssuanceType(organization!!.cards[cardPosition.toInt()].issuanceType, isAddingCard)
            }
        }
        // The terms link is hidden only for a card whose terms URL is null or empty; other sources
        // keep it visible.
        if (card != null) {
            if (AppUtils.isNullOrEmpty(card!!.termsUrl)) {
                termsTextView!!.visibility = View.INVISIBLE
            }
        }
        // Must run after the card info is bound, because its reset check compares screenTitle,
        // which bindCardInfo sets.
        refreshSignatureState()
        // A card-info source without issuance fields hides the button; in every other case it is
        // shown, and in edit mode with the SMS flag on its label becomes the upper-cased save
        // text.
        if (cardInfoCard != null && !cardInfoCard!!.hasIssuanceFields()) {
            nextButton!!.visibility = View.GONE
        } else if (!isAddingCard) {
            if (AppState.getInstance()!!.isSmsEnabled) {
                nextButton!!.setVisibility(View.VISIBLE)
                val saveText = resources.getString(R.string.save_signature).uppercase(Locale.ROOT)
                nextButton!!.setText(saveText)
            } else {
                nextButton!!.setVisibility(View.VISIBLE)
            }
        } else {
            nextButton!!.setVisibility(View.VISIBLE)
        }
        // Keeps the view's current typeface family and only forces bold.
        textSignatureView?.let { it.setTypeface(it.getTypeface(), Typeface.BOLD) }
        // Mirrors each keystroke into the preview text view, so the rendered text signature always
        // matches the input.
        signatureEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textSignatureView?.setText(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
                val enable: Boolean
                // Empty input dims both buttons to half alpha and disables them; for example, the
                // clear button sets "" and so disables itself and Next until the user types again.
                if (s.toString() == "") {
                    nextButton!!.setAlpha(.5f)
                    changeSignatureButton!!.setAlpha(.5f)
                    enable = false
                } else {
                    nextButton!!.setAlpha(1f)
                    changeSignatureButton!!.setAlpha(1f)
                    enable = true
                }
                nextButton!!.isEnabled = enable
                changeSignatureButton!!.isEnabled = enable
            }
        })

        // Prefilling runs after the watcher is attached, so a stored name enables both buttons
        // immediately.
        val fullName = secureStorage.getValue(activity, "USER_FULL_NAME")
        val firstName = secureStorage.getValue(activity, "USER_FIRST_NAME")
        val lastName = secureStorage.getValue(activity, "USER_LAST_NAME")
        prefillName(fullName, firstName, lastName)
        setSignatureListener()
    }

    /**
     * One listener serves every clickable view, and onClick dispatches by view id; the base class
     * registers its own views through setClickListeners.
     */
    private fun bindClickListeners() {
        super.setClickListeners(this)
        updateLayout!!.setOnClickListener(this)
        changeSignatureButton!!.setOnClickListener(this)
        signatureImageLayout!!.setOnClickListener(this)
        addSignatureLayout!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this) // For both "Next" and "Save" actions, this button serves both purposes
        drawBorderLayout!!.setOnClickListener(this)
        typeBorderLayout!!.setOnClickListener(this)
    }

    /**
     * Picks a bitmap in priority order: both drawn and typed flags set gives the typed render;
     * otherwise the card's own stored signature, loaded once; otherwise the typed-only or
     * drawn-only stored image. The typed-only and empty cases update views and return early
     * without caching.
     */
    private fun showSavedSignature() {
        val hasDrawn = signatureStorage.hasDrawnSignature(activity, secureStorage)
        val bitmap: Bitmap = if (hasDrawn && signatureStorage.hasTextSignature(activity, secureStorage)) {
            signatureStorage.loadSignatureBitmap(activity, secureStorage, 1, true)
        } else if (card != null && card!!.cardId != null && signatureStorage.hasCardSignature(context, card!!.cardId) && shouldFetchSignature) {
            // Cleared before the database check, so a card missing from the database is not looked
            // up again on later refreshes.
            shouldFetchSignature = false
            if (IdeeDatabaseHelper.getInstance(context).hasCard(card!!.cardId)) {
                signatureStorage.loadCardSignatureBitmap(activity, 1, card!!.cardId)
            } else {
                // A card id with a stored signature but no database row leaves the views
                // unchanged.
                return
            }
        } else {
            if (!signatureStorage.hasDrawnSignature(activity, secureStorage)) {
                if (signatureStorage.hasTextSignature(activity, secureStorage)) {
                    val textBitmap = signatureStorage.loadSignatureBitmap(activity, secureStorage, 1, true)
                    signatureImageView!!.setImageBitmap(textBitmap)
                    textSignatureImageView!!.setImageBitmap(textBitmap)
                    signatureImageLayout!!.visibility = View.VISIBLE
                    addSignatureLayout!!.visibility = View.GONE
                } else {
                    // With no stored signature at all, the image area and the drawing canvas are
                    // shown so the user can start one.
                    signatureImageLayout!!.visibility = View.VISIBLE
                    signatureCanvas.visibility = View.VISIBLE
                }
                return
            }
            // Reached only when a drawn signature exists without a typed one, so the drawn variant
            // (false) is loaded.
            signatureStorage.loadSignatureBitmap(activity, secureStorage, 1, false)
        }
        signatureImageView!!.setImageBitmap(bitmap)
        textSignatureImageView!!.setImageBitmap(bitmap)
        signatureImageLayout!!.visibility = View.VISIBLE
        addSignatureLayout!!.visibility = View.GONE

        // Cache the displayed signature bitmap.
        signatureStorage.cacheSignatureBitmap(activity, bitmap)
    }

    /**
     * A non-empty full name wins; otherwise first and last are joined with one space when either
     * is non-empty; when all three are empty the field is left as it is.
     */
    private fun prefillName(fullName: String?, firstName: String?, lastName: String?) {
        if (!AppUtils.isNullOrEmpty(fullName)) {
            signatureEditText?.setText(fullName)
        } else if (!AppUtils.isNullOrEmpty(firstName) || !AppUtils.isNullOrEmpty(lastName)) {
            signatureEditText?.setText(firstName + " " + lastName)
        }
    }

    /**
     * Any exception, such as a null scrollView, is swallowed, so the scroll bar setting is
     * best-effort.
     */
    private fun enableScrollBar() {
        try {
            scrollView!!.isVerticalScrollBarEnabled = true
        } catch (e: Exception) {
        }
    }

    /**
     * The fragment is passed both as the AuthView that shows and hides progress and as the owner
     * whose helper, card and activity the task uses. deleteExisting true also deletes the
     * signature files.
     */
    @SuppressLint("StaticFieldLeak")
    private fun saveSignatureInBackground(deleteExisting: Boolean) {
        // Clear the stored signature data on a background thread.
        SaveSignatureTask(this, this, deleteExisting).execute()
    }

    /**
     * Unless the screen title is one of the confirm, update or add signature titles, a stored
     * typed signature is reset before display. Any exception is logged, the state is reset and
     * display is tried once more outside the try, so a second failure propagates.
     */
    private fun refreshSignatureState() {
        try {
            if (!screenTitle.equals(
                    context?.resources?.getString(R.string.confirm_your_information), ignoreCase = true
                ) && !screenTitle.equals(
                    context?.resources?.getString(R.string.update_your_signature), ignoreCase = true
                ) && !screenTitle.equals(
                    context?.resources?.getString(R.string.add_your_signature), ignoreCase = true
                )
            ) {
                if (signatureStorage.hasTextSignature(context, secureStorage)) {
                    signatureStorage.resetSignatureState(activity, secureStorage, true)
                }
            }
            showSavedSignature()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            signatureStorage.resetSignatureState(activity, secureStorage, true)
            showSavedSignature()
        }
    }

    /**
     * Must run after layout, because a zero container width or height makes createBitmap throw
     * before the try. The bitmap matches the container size, so both scale factors work out to 1;
     * for a 600 by 200 container, sx is 600/600.
     */
    private fun captureSignatureImage() {
        val containerWidth = bgSignLayout!!.width
        val containerHeight = bgSignLayout!!.height
        val captured = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888)
        val sx = bgSignLayout!!.width.toFloat() / captured.width
        val sy = bgSignLayout!!.height.toFloat() / captured.height
        val pivotX = bgSignLayout!!.width / 2f
        val pivotY = bgSignLayout!!.height / 2f
        val matrix = Matrix()
        matrix.setScale(sx, sy, pivotX, pivotY)
        val rendered = Canvas(captured)
        rendered.setMatrix(matrix)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true
        rendered.drawBitmap(captured, pivotX - captured.width / 2, pivotY - captured.height / 2, paint)
        bgSignLayout!!.layout(bgSignLayout!!.left, bgSignLayout!!.top, bgSignLayout!!.right, bgSignLayout!!.bottom)
        // Draws the container, with its text or image content, into the bitmap that is then
        // written out.
        bgSignLayout!!.draw(rendered)
        try {
            // The file is named after the stored DEVICE_TOKEN in app files, so each capture
            // overwrites the previous one. use closes the stream even if compress fails, and write
            // errors are only logged.
            val path = context!!.filesDir.path + File.separator + secureStorage.getValue(context, "DEVICE_TOKEN") + ".png"
            val file = File(path)
            val out: OutputStream = FileOutputStream(file)
            out.use {
                captured.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * Does nothing without arguments. Otherwise SELECT_DATA_POSITION is required (!! throws if it
     * is absent), and organization and cardInfoCard are reset to null when their keys are missing,
     * so stale values never survive a reread.
     */
    private fun readArguments() {
        val bundle = arguments
        if (bundle != null) {
            cardPosition = requireArguments().getString("SELECT_DATA_POSITION")!!
            if (requireArguments().containsKey("ORGANIZATION_MODEL")) {
                organization = requireArguments().getParcelable("ORGANIZATION_MODEL")
            } else {
                organization = null
            }
            if (requireArguments().containsKey("CARD_INFO_CARD")) {
                cardInfoCard = requireArguments().getParcelable("CARD_INFO_CARD")
            } else {
                cardInfoCard = null
            }
            card = requireArguments().getParcelable("CARD")
            isAddingCard = requireArguments().getBoolean("ADD_CARD")
            // In edit mode CARD is required, because card!! throws if it was not passed.
            if (!isAddingCard && activity != null) {
                secureStorage.putValue(context, "CARD_ID", card!!.cardId)
            }
            // The token is read only while still empty, and API_TOKEN must then be present.
            if (arguments != null && (apiToken == null || apiToken.equals("", ignoreCase = true))) {
                apiToken = requireArguments().getString("API_TOKEN")!!
            }
        }
    }

    /**
     * Confirming hands the card id, stored email, device id and app version to the presenter's
     * startEmailVerification, with this fragment as both callbacks; the other dialog buttons do
     * nothing.
     */
    private fun showDeleteCardDialog() {
        MessageDialog(
            activity, resources.getString(R.string.delete_card), resources.getString(R.string.are_you_sure_you_want_to_delete_), resources.getString(
                R.string.yes_continue
            ), resources.getString(R.string.no_thanks), object : UpdateDialogCallback {
                override fun onMessage(message: CharSequence) {}

                override fun onResult(fullSelectData: Int, selectData: String, selectDataUrl: String, org: Organization) {}
                override fun onPositive() {
                    presenter!!.startEmailVerification(
                        activity, secureStorage, authManager, "YOUR_APP_ID", AppUtils.getAppVersionString(
                            activity, false
                        ), resources.getString(R.string.app_type), secureStorage.getValue(activity, "EMAIL_ID"), DeviceIdProvider().getDeviceId(requireActivity()),
                        card!!.cardId, coordinatorLayout, this@AddSignatureFieldFragment, this@AddSignatureFieldFragment
                    )
                }

                override fun onNegative() {}
            }
        )
    }

    /**
     * Sets shouldReloadCard so the form rebinds on return. Contact data comes from card, else from
     * cardInfoCard when organization is null, else from the organization's card at cardPosition,
     * which has no feedback URL.
     */
    private fun showHelpScreen() {
        AppUtils.hideKeyboardFromFocus(context)
        shouldReloadCard = true
        if (card != null) {
            val contactInfoFragment = HelpContactInfoFragment()
            AppUtils.openSupportFragment(
                contactInfoFragment, requireActivity(), Bundle(), card!!.support, card!!.organization, card!!.cardFeedbackUrl, HelpContactInfoFragment.defaultHeading )
        } else if (organization == null) {
            val contactInfoFragment = HelpContactInfoFragment()
            AppUtils.openSupportFragment(contactInfoFragment, requireActivity(), Bundle(), cardInfoCard!!.contact, cardInfoCard!!.organizationName, cardInfoCard!!.feedbackUrl, HelpContactInfoFragment.defaultHeading)
        } else {
            val contactInfoFragment = HelpContactInfoFragment()
            AppUtils.openSupportFragment(
                contactInfoFragment, requireActivity(), Bundle(), organization!!.cards[cardPosition.toInt()].support, organization!!.name, "",
                HelpContactInfoFragment.defaultHeading
            )
        }
    }

    /**
     * Uses the same source priority as the help screen and passes the chosen issuance type under
     * CARD_ISSUANCE_TYPE.
     */
    private fun openIssuanceType() {
        AppUtils.hideKeyboardFromFocus(context)
        shouldReloadCard = true
        if (card != null) {
            val learnMoreFragment = LearnMoreFragment()
            AppUtils.openFragmentWithExtra(
                learnMoreFragment, requireActivity(),
                LearnMoreFragment.screenName, Bundle(), "CARD_ISSUANCE_TYPE", card!!.issuanceType
            )
        } else if (organization == null) {
            val learnMoreFragment = LearnMoreFragment()
            AppUtils.openFragmentWithExtra(
                learnMoreFragment, requireActivity(),
                LearnMoreFragment.screenName, Bundle(), "CARD_ISSUANCE_TYPE", cardInfoCard!!.issuanceType
            )
        } else {
            val learnMoreFragment = LearnMoreFragment()
            AppUtils.openFragmentWithExtra(
                learnMoreFragment, requireActivity(), LearnMoreFragment.screenName,
                Bundle(), "CARD_ISSUANCE_TYPE", organization!!.cards[cardPosition.toInt()].issuanceType
            )
        }
    }

    private fun setSignatureListener() {
        signatureCanvas.setOnActionPerformListener(SignatureTouchListener())
    }

    /**
     * Opens CardCreateFragment with identical arguments whenever any signature is found: the
     * card's own stored one, a typed one or a drawn one. The dialog appears only when none exists;
     * for example, drawn but not typed takes the else branch, skips the typed check and opens the
     * next screen.
     */
    private fun proceedToNext() {
        if (card != null && card!!.cardId != null) {
            if (signatureStorage.hasCardSignature(context, card!!.cardId)) {
                AppUtils.openCardFragmentNoCardName(
                    CardCreateFragment(), requireActivity(), CardCreateFragment.fragmentTag, Bundle(), 0,
                    organization, cardInfoCard, card, apiToken, isAddingCard, false, true
                )
                return
            }
        }
        if (!signatureStorage.hasDrawnSignature(activity, secureStorage)) {
            if (!signatureStorage.hasTextSignature(activity, secureStorage)) {
                MessageDialog(
                    activity, resources.getString(R.string.digital_signature), resources.getString(
                        R.string.please_provide_signature_for_your_card
                    ),
                    resources.getString(R.string.ok), SignatureMissingCallback()
                )
                return
            }
            AppUtils.openCardFragmentNoCardName(
                CardCreateFragment(), requireActivity(), CardCreateFragment.fragmentTag, Bundle(), 0,
                organization, cardInfoCard, card, apiToken, isAddingCard, false, true
            )
        } else {
            if (signatureStorage.hasTextSignature(activity, secureStorage)) {
                AppUtils.openCardFragmentNoCardName(
                    CardCreateFragment(), requireActivity(), CardCreateFragment.fragmentTag, Bundle(), 0,
                    organization, cardInfoCard, card, apiToken, isAddingCard, false, true
                )
                return
            }
            if (!signatureStorage.hasDrawnSignature(activity, secureStorage)) {
                MessageDialog(
                    activity, resources.getString(R.string.digital_signature), resources.getString(
                        R.string.please_provide_signature_for_your_card
                    ),
                    resources.getString(R.string.ok), SignatureMissingRetryCallback()
                )
                return
            }
            AppUtils.openCardFragmentNoCardName(
                CardCreateFragment(), requireActivity(), CardCreateFragment.fragmentTag, Bundle(), 0,
                organization, cardInfoCard, card, apiToken, isAddingCard, false, true
            )
        }
    }

    /**
     * Pops the whole back stack at once, inclusive of the bottom entry. It returns true also when
     * no fragments exist, and false only when popping throws, for example after the activity saved
     * its state.
     */
    private fun popBackStackIfPossible(): Boolean {
        try {
            val manager = requireActivity().supportFragmentManager
            if (manager.fragments.size == 0) {
                return true
            }
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            return false
        }
    }

    /**
     * The PNG is captured before any checks. Typed-only saves without deleting files, neither
     * shows a dialog, drawn without typed saves and deletes the old files, and drawn plus typed
     * saves without deleting.
     */
    private fun onSaveClicked() {
        captureSignatureImage()
        if (!signatureStorage.hasDrawnSignature(activity, secureStorage)) {
            if (signatureStorage.hasTextSignature(activity, secureStorage)) {
                saveSignatureInBackground(false)
            } else {
                MessageDialog(activity, resources.getString(R.string.digital_signature),
                    resources.getString(R.string.please_provide_signature_for_your_card), resources.getString(R.string.ok), SignatureMissingSaveCallback())
            }
        } else {
            if (!signatureStorage.hasTextSignature(activity, secureStorage)) {
                if (!signatureStorage.hasDrawnSignature(activity, secureStorage)) {
                    MessageDialog(activity, resources.getString(R.string.digital_signature),
                        resources.getString(R.string.please_provide_signature_for_your_card), resources.getString(R.string.ok),SignatureMissingUpdateCallback())
                } else {
                    saveSignatureInBackground(true)
                }
                return
            }
            saveSignatureInBackground(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this exact request and result code pair closes the activity and every activity
        // below it in the task.
        if (requestCode == 26 && resultCode == 27) {
            requireActivity().finishAffinity()
        }
    }

    /**
     * readArguments must run before the card fields below are read. The step name depends on the
     * action bar title being the add-card title (add_card_header).
     */
    private fun bindCardInfo() {
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
        // Captured once here; refreshSignatureState compares it against the signature step titles.
        screenTitle = title
        readArguments()
        if (card != null) {
            // Upper-cased with the device locale, so results follow locale rules for letters such
            // as i.
            cardNameUpper = card!!.cardName.uppercase(Locale.getDefault())
            cardTitle = card!!.cardTitle
            issuanceType = card!!.organization
            updateHelpSection(card!!.support)
        } else if (cardInfoCard != null) {
            cardNameUpper = cardInfoCard!!.cardName.uppercase(Locale.getDefault())
            cardTitle = cardInfoCard!!.cardTitle
            issuanceType = cardInfoCard!!.organizationName
            updateHelpSection(cardInfoCard!!.contact)
        }
        if (getCurrentActionBarTitle(requireContext()) == getString(R.string.add_card_header)) {
            setStepName(context!!.resources.getString(R.string.add_your_signature))
            hideDataPrivacyCommitment(context!!, true)
        } else {
            setStepName(context!!.resources.getString(R.string.update_your_signature))
            hideDataPrivacyCommitment(context!!, false)
        }
    }

    override fun onCardIssued(card: Card) {
        TODO("Not yet implemented")
    }

    override fun onCardUpdated(card: Card) {
        TODO("Not yet implemented")
    }

    override fun onCardRefreshed(card: Card) {
        TODO("Not yet implemented")
    }

    override fun onCardSelected(card: Card) {
        TODO("Not yet implemented")
    }

    override fun onCardCreated(card: Card) {
        TODO("Not yet implemented")
    }

    override fun onCardDeleted(card: Card) {
        TODO("Not yet implemented")
    }

    /**
     * Forwards the error text, with the auth, user and device tokens and the app details, to the
     * presenter.
     */
    override fun onCardError(error: String) {
        presenter?.submitCardDetails(
            activity,
            cardModel,
            screenName,
            "YOUR_APP_ID",
            AppUtils.getAppVersionString(activity, false),
            requireActivity().resources?.getString(R.string.app_type),
            secureStorage.getValue(activity, "AUTH_TOKEN"),
            DeviceIdProvider().getDeviceId(activity),
            secureStorage.getValue(activity, "USER_TOKEN"),
            secureStorage.getValue(activity, "DEVICE_TOKEN"),
            error, this@AddSignatureFieldFragment
        )
    }

    /**
     * Clears any inherited items before inflating. Checked branch by branch, every path hides next
     * and save along with agree and add, so the on-screen button is the way forward.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.fragment_card_detail_fill_form, menu)
        optionsMenu = menu
        menu.findItem(R.id.agree_menu_item).isVisible = false
        menu.findItem(R.id.save_menu_item).isVisible = false
        menu.findItem(R.id.add_menu_item).isVisible = false
        if(cardInfoCard != null) {
            if(!cardInfoCard!!.hasIssuanceFields()){
                menu.findItem(R.id.next_menu_item).isVisible = false
                AppUtils.styleMenuItems(activity, menu)
                return
            }
        }
        if (!isAddingCard) {
            if (AppState.getInstance()!!.isSmsEnabled) {
                menu.findItem(R.id.next_menu_item).setVisible(false)
                menu.findItem(R.id.save_menu_item).setVisible(false)

            } else {
                menu.findItem(R.id.save_menu_item).setVisible(false)
                menu.findItem(R.id.next_menu_item).setVisible(false)
            }
        } else {
            menu.findItem(R.id.save_menu_item).setVisible(false)
            menu.findItem(R.id.next_menu_item).setVisible(false)
        }
        AppUtils.styleMenuItems(activity, menu)
    }

    override fun setLoading(loading: Boolean) {}

    /**
     * Always returns the superclass result, even after handling an item here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next_menu_item -> proceedToNext()
            R.id.save_menu_item -> onSaveClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View) {
        // Ignores clicks that arrive after the fragment is detached, because the handlers below
        // need resources and the activity.
        if (!isAdded) {
            return
        }
        when (view.id) {
            R.id.btn_change_signature -> {
                // Clearing the input runs the watcher, which disables Next and this button until
                // text returns.
                signatureEditText?.setText("")
                textSignatureView?.setText("")
                return
            }
            R.id.lnrDrawBorder -> {
                val selected = resources.getDrawable(R.drawable.selected_highlight)
                drawBorderLayout?.setBackground(selected)
                typeBorderLayout?.setBackground(resources.getDrawable(R.drawable.unselected_highlight))
                drawTabText?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                typeTabText?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                isDrawMode = false

                isSignatureChanged = true
                // The drawing happens in DigitalSignatureFragment, which the helper opens using
                // this screen's name.
                signatureStorage.openDigitalSignature(super.getContext(), DigitalSignatureFragment(), screenName)
            }
            R.id.lnrTextBorder -> {
                val selected = resources.getDrawable(R.drawable.selected_highlight)
                typeBorderLayout?.setBackground(selected)
                drawBorderLayout?.setBackground(resources.getDrawable(R.drawable.unselected_highlight))
                // Only the type tab swaps the visible layouts; the draw tab leaves them as they
                // are and opens the drawing screen.
                textSignatureLayout?.visibility = View.VISIBLE
                drawSignatureLayout?.visibility = View.GONE
                drawTabText?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                typeTabText?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                isDrawMode = true
            }
            R.id.linear_add_signature -> {
                isSignatureChanged = true
                signatureStorage.openDigitalSignature(super.getContext(), DigitalSignatureFragment(), screenName)
            }
            R.id.next_button -> {
                // Canvas strokes are saved only in the isDrawMode false state; otherwise a
                // non-empty typed name is required and is rendered to the PNG.
                if (!signatureCanvas.isEmpty && !isDrawMode) {
                    if (!isAdded) {
                        return
                    }
                    signatureStorage.saveSignature(requireActivity(), signatureCanvas, keepCanvasBackground)
                    AppUtils.hideKeyboardForView(requireContext(), nextButton)
                } else {
                    if (!(signatureEditText!!.text!!.length > 0)) {
                        AppUtils.showSnackbar(
                            resources.getString(R.string.please_provide_signature_for_your_card), requireActivity(), true
                        )
                        return
                    }
                    AppUtils.hideKeyboardForView(requireContext(), nextButton)
                    captureSignatureImage()
                }
                getFragmentManager()
                // Both paths return to the previous screen after saving.
                parentFragmentManager.popBackStack()
            }
            R.id.text_terms_use -> {
                shouldReloadCard = true
                // Terms come from the card with query parameters, else from the organization's
                // card with query parameters, else from cardInfoCard without them.
                if (card != null && !AppUtils.isNullOrEmpty(card!!.termsUrl)) {
                    AppUtils.openUrlInBrowser(activity, card!!.termsUrl + AppUtils.buildQueryParams())
                } else if (organization != null && !AppUtils.isNullOrEmpty(organization!!.cards[cardPosition.toInt()].termsConditions)) {
                    AppUtils.openUrlInBrowser(
                        activity, organization!!.cards[cardPosition.toInt()].termsConditions + AppUtils.buildQueryParams()
                    )
                } else {
                    AppUtils.openUrlInBrowser(activity, cardInfoCard!!.termsConditions)
                }
            }
            R.id.help_icon -> {
                // Reacts only while the help icon is visible.
                if (view.visibility == View.VISIBLE) {
                    showHelpScreen()
                }
                return
            }
            R.id.delete_icon -> showDeleteCardDialog()
            R.id.tv_issued_type -> openIssuanceType()
        }
    }

    override fun onCardDetails(card: Card) {
        TODO("Not yet implemented")
    }

    /**
     * Otto calls these handlers for each matching posted event while this object is registered,
     * and each one forwards the event to the presenter.
     */
    @Subscribe
    fun onDeleteCardEvent(event: UnlinkResult) {
        presenter!!.onDeleteCardEvent(event)
    }

    @Subscribe
    fun onDeleteCardEventError(event: DeleteCardErrorEvent) {
        presenter!!.onDeleteCardEventError(event)
    }

    @Subscribe
    fun onCheckUserServerEvent(event: CheckUserSuccessEvent) {
        presenter!!.onCardCheckResult(event)
    }

    @Subscribe
    fun onCheckUserErrorEvent(event: CheckUserErrorEvent) {
        // The error event goes to the presenter's onVerifyEmailResult.
        presenter!!.onVerifyEmailResult(event)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cached for later use, such as the helper calls and the dialogs.
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so no reference outlives attachment.
        context = null
    }

    private inner class SignatureTouchListener : SignatureCanvas.ActionPerformListener {
        override fun onStrokeStart() {}
        override fun onStrokeEvent(motionEvent: MotionEvent) {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {}
                MotionEvent.ACTION_UP -> {}
            }
        }
    }

    private inner class SignatureMissingCallback : UpdateDialogCallback {
        override fun onMessage(message: CharSequence) {}
        override fun onResult(fullSelectData: Int, selectData: String, selectDataUrl: String, org: Organization) {}
        override fun onPositive() {}
        override fun onNegative() {}
    }

    private inner class SignatureMissingRetryCallback : UpdateDialogCallback {
        override fun onMessage(message: CharSequence) {}
        override fun onResult(fullSelectData: Int, selectData: String, selectDataUrl: String, org: Organization) {}
        override fun onPositive() {}
        override fun onNegative() {}
    }

    private inner class SignatureMissingSaveCallback : UpdateDialogCallback {
        override fun onMessage(message: CharSequence) {}
        override fun onResult(fullSelectData: Int, selectData: String, selectDataUrl: String, org: Organization) {}
        override fun onPositive() {}
        override fun onNegative() {}
    }

    private inner class SignatureMissingUpdateCallback : UpdateDialogCallback {
        override fun onMessage(message: CharSequence) {}
        override fun onResult(fullSelectData: Int, selectData: String, selectDataUrl: String, org: Organization) {}
        override fun onPositive() {}
        override fun onNegative() {}
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. The
     * task shows progress, deletes the signature files when asked, removes the card's stored
     * signature (card must be non-null), updates the app flags, then refreshes the dashboard
     * pager, pops the back stack and hides progress.
     */
    class SaveSignatureTask internal constructor(
        private val view: AuthView, private val fragment: AddSignatureFieldFragment, private val deleteExisting: Boolean
    ) : AsyncTask<Void?, Void?, Void?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            view.showProgress()
            view.showLoading()
        }

        protected override fun doInBackground(vararg params: Void?): Void? {
            if (deleteExisting) {
                fragment.signatureStorage.deleteSignatureFiles(fragment.activity)
            }
            fragment.signatureStorage.removeCardSignature(fragment.context, fragment.card!!.cardId)
            AppState.getInstance()!!.setChatEnabled(true)
            // Switching the SMS flag off means the next time this screen is built in edit mode,
            // the button keeps its default label instead of the save text.
            AppState.getInstance()!!.setSmsEnabled(false)
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            (fragment.context as? DashboardNativeActivity)?.notifyCardPager()
            fragment.popBackStackIfPossible()
            view.hideProgress()
        }
    }

    companion object {
        /**
         * Shared by all instances; used as the screen name for the drawing screen and for error
         * reports.
         */
        var screenName = "CreateCardAddSignatureField"
    }
}
