/*
 * Runs a full-screen, landscape signature screen where the user draws a signature, saves it, or
 * removes one already stored. onAttach keeps the host context. createContentView then takes the
 * support action bar, enters fullscreen and installs a custom action bar. It binds the views,
 * decides whether a card is being added or edited, and picks which views to show. onResume and
 * onStop switch orientation and apply or undo the custom action bar, and onDestroy drops the
 * system UI listener and the fullscreen flag. The static TagHolder.actionTitle is written when the
 * action bar is configured, then read to set the custom title and the editing mode.
 */
package app.card2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.analytics.Analytics
import app.util.ErrorLogger
import app.model.Organization
import app.account.SharedPreferenceData
import app.signature.SignatureHelper
import app.util.MessageDialog
import app.util.AppUtils
import app.util.UpdateDialogCallback
import com.torrevel.SignatureCanvas
import com.dorbedex.dorbedex.ParentActivity
import io.id123.unionid.R
import java.util.Objects

/**
 * Implements Runnable so that run() can re-enter fullscreen, and OnClickListener so one onClick
 * serves the canvas buttons and the custom action bar's cancel icon.
 */
class DigitalSignatureFragment: BaseFragment(), Runnable, View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach; the casts to Activity and AppCompatActivity below
     * assume the host is an AppCompatActivity.
     */
    private var mContext: Context? = null

    private lateinit var mSignatureCanvas            : SignatureCanvas
    private lateinit var mImageViewCanvas            : ImageView
    private lateinit var mClearCanvasButton          : TextView
    private lateinit var mTextViewRemoveSignature    : TextView
    private lateinit var mTextViewSaveButton         : TextView
    private lateinit var actionBar                   : ActionBar

    /**
     * Toolbar insets read before setupActionBar zeroes them, so that restoreActionBar can put them
     * back.
     */
    private var  contentInsetLeft = 0
    private var  contentInsetRight= 0

    /**
     * True when this screen was opened from the add-card or edit-card flow; it switches saving and
     * display to card mode.
     */
    private var  isEditingCard=false

    /**
     * Static, so actionTitle outlives a single fragment and is shared by every instance.
     */
    companion object TagHolder{
        var TAG:String = "FragmentDigitalSignature"
        var actionTitle :String? = null

    }

    /**
     * Only used in onStop to cancel any pending post of this fragment as a Runnable.
     */
    private val handler = Handler()
    private val signatureManager = SignatureHelper()
    private val signatureParams = SharedPreferenceData()

    /*
     * Deletes the stored signatures and shows the empty canvas again.
     */
    private fun updateViewVisibility() {
        // The false/true third argument to deleteSignature pairs with hasSignature and
        // hasCardSignature, as the single-signature branches below show. Any exception is logged
        // rather than thrown, so the dialog callback that calls this does not crash.
        try {
          if(signatureManager.hasSignature(mContext,signatureParams) && signatureManager.hasCardSignature(mContext,signatureParams))
          {
              signatureManager.deleteSignature(activity, signatureParams, false)
              signatureManager.deleteSignature(activity, signatureParams, true)

              mImageViewCanvas.visibility = View.GONE
              mSignatureCanvas.visibility = View.VISIBLE
              mTextViewRemoveSignature.visibility = View.GONE
              mClearCanvasButton.visibility = View.VISIBLE

          }
           if(signatureManager.hasSignature(activity,signatureParams)) {
               signatureManager.deleteSignature(activity, signatureParams, false)
               mImageViewCanvas.visibility = View.GONE
               mSignatureCanvas.visibility = View.VISIBLE
               mTextViewRemoveSignature.visibility = View.GONE
               mClearCanvasButton.visibility = View.VISIBLE
           }
           else if(signatureManager.hasCardSignature(activity,signatureParams)) {
              signatureManager.deleteSignature(activity, signatureParams, true)
              mImageViewCanvas.visibility = View.GONE
              mSignatureCanvas.visibility = View.VISIBLE
              mTextViewRemoveSignature.visibility = View.GONE
              mClearCanvasButton.visibility = View.VISIBLE
           }

        }catch (e:Exception)
        {
            ErrorLogger.recordHandledException(e)
        }


    }

    /**
     * Lets this fragment be posted to handler to restore fullscreen later.
     */
    override fun run() {
        enterFullscreen()
    }

    private fun enterFullscreen() {
            setFullscreenFlag(activity)

    }

    private fun exitFullscreen()
    {
        clearFullscreenFlag(activity)

    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun unregisterSystemUiListener() {
            // Called from onDestroy, which runs before onDetach clears mContext, so the non-null
            // assertion holds there.
            val decorView = (mContext as Activity?)!!.window.decorView
            decorView.setOnSystemUiVisibilityChangeListener(null)
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun registerSystemUiListener() {
            val decorView = (mContext as Activity?)!!.window.decorView
            // The system reports the flags now visible. If the fullscreen bit is clear, for
            // example when visibility is 0 after the status bar is revealed, the flag is added
            // again.
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    enterFullscreen()
                }
            }
    }


    /**
     * Needs onAttach to have run first, because mContext must be an AppCompatActivity with a
     * support action bar before actionBar is assigned and setupActionBar uses it.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        var etActionBar  = mContext as AppCompatActivity?
        actionBar  = etActionBar!!.supportActionBar!!
        enterFullscreen()
        registerSystemUiListener()
        // setupActionBar calls configureActionBar, which overwrites TagHolder.actionTitle with the
        // current bar title, so the check below tests the title the screen was opened with.
        setupActionBar(true,activity)
        val view = inflater!!.inflate(R.layout.fragment_digital_signature, container, false)

        // Calls this class's own one-argument onViewCreated by hand to bind the lateinit views
        // before the listeners and visibility code use them.
        onViewCreated(view)
        // Compared case-insensitively with the add-card and edit-card strings. For example, a
        // title equal to add_card in any case sets isEditingCard, and any other title, or null,
        // leaves it false.
        if(TagHolder.actionTitle.equals(requireContext().getString(R.string.add_card),true) || TagHolder.actionTitle.equals(requireContext().getString(R.string.edit_card),true))
        {
            isEditingCard = true
        }
        mClearCanvasButton.setOnClickListener(this)
        mTextViewRemoveSignature.setOnClickListener(this)
        mTextViewSaveButton.setOnClickListener(this)
        // Must follow the editing check, because the visibility chosen depends on isEditingCard.
        updateViewsForSignature(signatureManager,signatureParams,mImageViewCanvas,mSignatureCanvas)
        setupCanvasListener()
        return view
    }

    override fun onViewCreated(view: View?) {
        mSignatureCanvas= view!!.findViewById(R.id.signature_canvas)
        mImageViewCanvas = view.findViewById(R.id.canvas_image_view)
        mClearCanvasButton = view.findViewById(R.id.clear_canvas_button)
        AppUtils.setAccessibilityDescription(mClearCanvasButton, "${getString(R.string.clear)}${getString(R.string.button)}")
        mTextViewRemoveSignature = view.findViewById(R.id.remove_signature_button)
        mTextViewSaveButton = view.findViewById(R.id.save_button)
        AppUtils.setAccessibilityDescription(mTextViewSaveButton, "${getString(R.string.save)}${getString(R.string.button)}")

    }

    /**
     * Relies on mSignatureCanvas having already been bound by createContentView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSignatureCanvas.initBitmapOnLayout(mSignatureCanvas)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Empties the menu so the host activity's items are not shown over the signature screen.
        menu.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both fullscreen mechanisms together so the host activity is not left in
        // fullscreen.
        unregisterSystemUiListener()
        clearFullscreenFlag(requireActivity())
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStop()
    {
        super.onStop()
        // Cancels any queued run() so fullscreen is not re-entered after the screen stops. The
        // steps below then restore the normal action bar and force portrait for the host.
        handler.removeCallbacks(this)
        restoreActionBar()
        (mContext as Activity?)!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    }

    override fun onResume() {
        // Landscape is forced here and the custom bar is rebuilt, because onStop put back the
        // standard bar and portrait.
        super.onResume()
        (mContext as Activity?)!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setupActionBar(true,activity)
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.clear_canvas_button -> {
                mSignatureCanvas.clearSignature()
            }
            R.id.remove_signature_button -> {
                // The listener is detached while the confirmation dialog is open so repeated taps
                // cannot stack dialogs; onNegative attaches it again.
                mTextViewRemoveSignature.setOnClickListener(null)

                var updateDialogCallback  = object :UpdateDialogCallback{
                    override fun onResult(id: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                    // do nothing
                    }
                    // Deletes and pops only while the fragment is still attached, but the removal
                    // event is logged either way.
                    override fun onPositive() {
                        if(isAdded()){
                            updateViewVisibility()
                            fragmentManager!!.popBackStack()
                        }
                        Analytics.logEvent(Analytics.SIGNATURE, "status", "removed")

                    }
                    override fun onNegative() {
                        mTextViewRemoveSignature.setOnClickListener(this@DigitalSignatureFragment)
                    }
                    override fun onMessage(input: CharSequence) {}

                }
                MessageDialog(activity,activity!!.resources.getString(R.string.remove_signature),activity!!.resources.getString(R.string.remove_signature_message_ask),
                        activity!!.resources.getString(R.string.ok),activity!!.resources.getString(R.string.cancel),updateDialogCallback
                       )

            }
            R.id.save_button -> {
                // An empty canvas makes the save tap do nothing, and the save listener is detached
                // to ignore further taps.
                if (!mSignatureCanvas.isEmpty()) {
                    mTextViewSaveButton.setOnClickListener(null)
                    if(isEditingCard)
                    {
                        if(isAdded()){
                            signatureManager.saveSignature(activity, mSignatureCanvas,isEditingCard)
                            // Two pops leave both this screen and the entry below it in the card
                            // flow.
                            fragmentManager!!.popBackStack()
                            fragmentManager!!.popBackStack()
                        }

                    }
                    else
                    {
                        // In the non-card path, saving, notifying ParentActivity and popping run
                        // from onNegative, while onPositive only records the analytics event.
                        MessageDialog(activity, activity!!.resources.getString(R.string.signature_saved),
                                activity!!.resources.getString(R.string.signature_saved_message), activity!!.resources.getString(R.string.ok), object : UpdateDialogCallback
                        {
                            override fun onMessage(input: CharSequence) {
                                // do nothing
                            }
                            override fun onResult(resultCode: Int, selectData: String, selectDataUrl: String, organization: Organization)
                            {
                                //do nothing
                            }
                            override fun onPositive() {
                                Analytics.logEvent(Analytics.SIGNATURE, "status", "added")

                            }
                            override fun onNegative() {
                                if(isAdded()){
                                    signatureManager.saveSignature(activity, mSignatureCanvas,isEditingCard)
                                    try {
                                        (Objects.requireNonNull(activity) as ParentActivity).onSignatureSaved()

                                    }catch (e:Exception)
                                    {
                                        ErrorLogger.recordHandledException(e)
                                    }
                                    fragmentManager!!.popBackStack()
                                }

                            }
                        })
                    }
                }
            }
            // The cancel icon of the custom action bar; any exception from popping is ignored.
            R.id.tv_cancel -> {
                try {
                    fragmentManager!!.popBackStack()
                }catch (e:Exception){}
            }
        }
    }

    /**
     * Chooses between showing a stored signature and offering the drawing canvas, based on which
     * signatures exist and on isEditingCard.
     */
    private fun updateViewsForSignature(
            signatureManager: SignatureHelper,
            signatureParams: SharedPreferenceData,
            imageViewCanvas: ImageView,
            signatureCanvas: SignatureCanvas
    ) {
        // With both kinds stored and not editing, the stored image is shown with only the remove
        // button. When editing, the empty canvas is offered with save and clear instead.
        if(signatureManager.hasSignature(mContext,signatureParams) && signatureManager.hasCardSignature(mContext,signatureParams)) {

            if(!isEditingCard) {
                imageViewCanvas.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the canvas's space in the layout.
                signatureCanvas.visibility = View.INVISIBLE
                mTextViewRemoveSignature.visibility = View.VISIBLE
                mTextViewSaveButton.visibility = View.GONE
                mClearCanvasButton.visibility = View.GONE
                var logo = signatureManager.getSignatureBitmap(mContext, signatureParams, 1, false)
                logo?.run {
                    imageViewCanvas.setImageBitmap(this)
                }
                return
            }
            else {
                imageViewCanvas.visibility = View.GONE
                signatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mTextViewSaveButton.visibility = View.VISIBLE
            }
            mClearCanvasButton.visibility = View.VISIBLE


        }
       else if (signatureManager.hasSignature(mContext, signatureParams) )
        {
            if(!isEditingCard) {
                imageViewCanvas.visibility = View.VISIBLE
                signatureCanvas.visibility = View.INVISIBLE
                mTextViewRemoveSignature.visibility = View.VISIBLE
                mTextViewSaveButton.visibility = View.GONE
                mClearCanvasButton.visibility = View.GONE
                val logo = signatureManager.getSignatureBitmap(mContext, signatureParams, 1, false)
                logo?.run {
                    imageViewCanvas.setImageBitmap(this)
                } ?: return
            }
            else {
                imageViewCanvas.visibility = View.GONE
                signatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mTextViewSaveButton.visibility = View.VISIBLE
                mClearCanvasButton.visibility = View.VISIBLE
            }
        }
        else if(signatureManager.hasCardSignature(mContext,signatureParams))
        {
            // With only a card signature and not editing, the method returns without touching any
            // view, so the layout's own visibility applies.
            if(!isEditingCard) {
                return
            }
            else {
                imageViewCanvas.visibility = View.GONE
                signatureCanvas.visibility = View.VISIBLE
                mTextViewRemoveSignature.visibility = View.GONE
                mTextViewSaveButton.visibility = View.VISIBLE
                mClearCanvasButton.visibility = View.VISIBLE
            }
        }
       else
        {
            // Nothing stored: the drawing canvas is shown with save and clear, whatever the mode.
            imageViewCanvas.visibility = View.GONE
            signatureCanvas.visibility = View.VISIBLE
            mTextViewRemoveSignature.visibility = View.GONE
            mTextViewSaveButton.visibility = View.VISIBLE
            mClearCanvasButton.visibility = View.VISIBLE
        }
    }


    /*
     * Sets the flag to make the screen go to full screen.
     */
    private fun setFullscreenFlag(activity: Activity?) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
    /*
 * Clears the flag to make the screen go to full screen.
 */
    private fun clearFullscreenFlag(activity: Activity?) {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * @param activateSaveLayout - the view layout of save being true or false.
     *                             if true then alpha will be set to 0.5 else  alpha will be 1 .
     * */
    private fun setupActionBar(activateSaveLayout: Boolean,activity: Activity?) {
        // Passing false enables the custom view and hides the standard title, home and logo. It
        // also captures the current title into TagHolder.actionTitle.
        configureActionBar(actionBar, false)
        // A fresh custom view is inflated on every call, replacing the previous one, so each
        // stroke start that calls this rebuilds the bar.
        val actionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_signature, null, false)
        val cancelLayout = actionBarView.findViewById<ImageView>(R.id.tv_cancel)
        cancelLayout.setOnClickListener(this)
        val title = actionBarView.findViewById<TextView>(R.id.tv_title)
        title.text = TagHolder.actionTitle
        val saveLayout = actionBarView.findViewById<TextView>(R.id.tv_save)
        saveLayout.visibility = View.GONE
        saveLayout.alpha = if (activateSaveLayout) 0.5f else 1f
        saveLayout.setOnClickListener(this)

        val params = Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT)
        actionBar.setCustomView(actionBarView, params)

        // The cast requires the custom view's parent to be a Toolbar, which holds once
        // setCustomView has placed it.
        val toolBar  = actionBarView.parent as Toolbar
        // The insets are captured only while the saved left inset is still 0. For example, if the
        // first call reads a left inset of 16, later calls keep 16 even though the toolbar now
        // reports 0.
        if (contentInsetLeft == 0) {
            contentInsetLeft = toolBar.currentContentInsetLeft
            contentInsetRight = toolBar.currentContentInsetRight
        }
        toolBar.setContentInsetsAbsolute(0, 0)
    }

    /**
     * Remembers the current action bar title and switches its display options.
     * */

    private fun configureActionBar(actionBar: ActionBar?, isCustomLayout: Boolean) {
        try {
            // A null title makes requireNonNull throw; that is logged and the previous actionTitle
            // is kept.
            TagHolder.actionTitle=Objects.requireNonNull(actionBar!!.getTitle()).toString()

        }catch (e:Exception){ ErrorLogger.recordHandledException(e)}

        // Each option is set to isCustomLayout, except the custom view, which gets the opposite,
        // so true restores the standard bar.
        actionBar!!.setDisplayHomeAsUpEnabled(isCustomLayout)
        actionBar.setDisplayShowCustomEnabled(!isCustomLayout)
        actionBar.setDisplayShowHomeEnabled(isCustomLayout)
        actionBar.setDisplayShowTitleEnabled(isCustomLayout)
        actionBar.setDisplayUseLogoEnabled(isCustomLayout)
        actionBar.setHomeButtonEnabled(isCustomLayout)
    }

    private fun restoreActionBar() {
        try {
            // Puts back the insets saved by setupActionBar and the standard display options. Any
            // exception, such as a missing custom view, is ignored.
            val toolBar = actionBar.customView.parent as Toolbar
            toolBar.setContentInsetsAbsolute(contentInsetLeft, contentInsetRight)
            configureActionBar(actionBar, true)
        }catch (e:Exception){}
    }

    private fun setupCanvasListener() {
        mSignatureCanvas.setOnActionPerformListener(object: SignatureCanvas.ActionPerformListener{
            override fun onStrokeEvent(event: MotionEvent) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                    }
                    MotionEvent.ACTION_UP -> {
                    }
                }
            }
            // When the canvas reports empty as a stroke starts, for example on the first stroke,
            // clear and save are dimmed to 0.5 and the bar is rebuilt. Otherwise both go to full
            // opacity.
            override fun onStrokeStart() {
                val alpha = if (mSignatureCanvas.isEmpty()) {
                    mClearCanvasButton.alpha = 0.5f
                    setupActionBar(true,activity)
                    0.5f
                } else {
                    mClearCanvasButton.alpha = 1f
                    setupActionBar(false,activity)
                    1f
                }

                mTextViewSaveButton.alpha = alpha
            }
        })
    }
}
