/*
 * Shows one received push notification: its title, its message or redirect link, the send date,
 * and a media area. createContentView reads the payload from the arguments and picks a path. A
 * "view_in_app" type loads the link in the embedded WebView. Other types preview the link, either
 * from OpenGraph metadata or from a video frame for ".mp4" links. Background work runs in
 * GlobalScope coroutines and posts view changes to the main looper, and the shared url field
 * decides what the play button opens. A finished page sends a "read" update and the menu sends
 * "archive", with Otto @Subscribe handlers reacting to the repository's response or error events.
 */
package app.card2

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import app.database.IdeeDatabaseHelper
import com.squareup.otto.Subscribe
import app.util.ErrorLogger
import app.model.Organization
import rb.UpdateNotificationRepository
import rb.UpdateResponseWrapper
import rb.UpdateResult
import app.opengraph.OpenGraphCallback
import app.opengraph.OpenGraphLoader
import app.opengraph.OpenGraphResult
import app.opengraph.ShareContext
import app.account.SharedPreferenceData
import app.push.PushNotificationPayload
import app.util.MessageDialog
import app.util.AppState
import app.util.AppUtils
import app.util.DateUtils
import app.util.ErrorMessages
import app.util.UpdateDialogCallback
import com.dorbedex.dorbedex.BaseActivity2
import com.dorbedex.dorbedex.MediaPlayerActivity
import com.squareup.picasso.Picasso
import io.id123.unionid.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.Locale

class PushNotificationFragment : BaseFragment() {
    private lateinit var toolbar: Toolbar
    private lateinit var thumbnailPortrait: ImageView
    private lateinit var thumbnailLandscape: ImageView
    private lateinit var layoutPlay: RelativeLayout
    private lateinit var childLayoutPlay: RelativeLayout
    private lateinit var webView: WebView
    /**
     * Created empty in createContentView; onPlayButtonClicked checks this field's url before
     * falling back to url.
     */
    private lateinit var openGraphResult: OpenGraphResult
    /**
     * lateinit, so it must be assigned before onPlayButtonClicked reads it. Every path that shows
     * the play button assigns it in the same main-thread step, either the Picasso branch or the
     * posted runnables.
     */
    private lateinit var url: String
    private lateinit var playButton: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Set once in createContentView; every later reader dereferences it with !!, so all of them
     * depend on that assignment having happened first.
     */
    private var dataPayload: PushNotificationPayload? = null
    private var notificationApiClient = UpdateNotificationRepository()
    private var sharedPreferenceData = SharedPreferenceData()

    private lateinit var titleView: TextView
    private lateinit var messageDetailView: TextView
    private lateinit var timeStampView: TextView

    companion object {
        private var TAG: String = "PushNotification"
        fun getTag(): String {
            return TAG
        }

        fun getFragmentTag(): String = getTag()

        /**
         * Blocking retrieval, possibly over the network, so callers run it inside a coroutine.
         * setDataSource gets an empty header map, and frameAtTime with no time argument asks for a
         * representative frame. A null frame throws on !!. That error, and any other, is logged
         * and turns into a null return, and the finally block releases the retriever on both
         * paths.
         */
        private fun getVideoThumbnail(videoPath: String): Bitmap? {
            var m: MediaMetadataRetriever? = null
            try {
                m = MediaMetadataRetriever()
                m.setDataSource(videoPath, HashMap())
                return m.frameAtTime!!
            } catch (e: java.lang.Exception) {
                ErrorLogger.Companion.logError(e)
            } finally {
                m?.release()
            }
            return null
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The toolbar comes from the hosting activity, not from this fragment's layout. view must be
     * non-null, because the first lookup dereferences it with !!.
     */
    override fun initViews(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        titleView = view!!.findViewById(R.id.title)
        messageDetailView = view.findViewById(R.id.message_detail)
        timeStampView = view.findViewById(R.id.time_stamp)
        webView = view.findViewById(R.id.web_view)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        thumbnailPortrait = view.findViewById(R.id.video_thumbnail_portrait)
        thumbnailLandscape = view.findViewById(R.id.video_thumbnail_landscape)
        progressBar = view.findViewById(R.id.progress_view)
        layoutPlay = view.findViewById(R.id.layout_of_play)
        childLayoutPlay = view.findViewById(R.id.child_layout_of_play)
        // Gives the play placeholder a gray background; openGraphCallback shows it while a frame
        // is being fetched.
        val identifier = R.color.gray_color_vector
        childLayoutPlay.setBackgroundResource(identifier)
        playButton = view.findViewById(R.id.play_button)
    }

    /**
     * Must run before any other method here, because it sets dataPayload and, through initViews,
     * the lateinit views that the callbacks and click handlers use.
     */
    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewGroup =
            inflater!!.inflate(R.layout.push_notification_fragment, container, false)
        initViews(viewGroup)
        arguments
        // The payload is nested: the argument under "PUSH_NOTIFICATION_PAYLOAD" is itself a Bundle
        // holding the payload under the same key. A missing outer entry throws through !!.
        dataPayload = (requireArguments().getParcelable<Parcelable>("PUSH_NOTIFICATION_PAYLOAD")!! as Bundle)
            .getParcelable<PushNotificationPayload>("PUSH_NOTIFICATION_PAYLOAD")
        titleView.text = dataPayload!!.title
        // When a redirect link exists it replaces the message text, so the user sees the link
        // rather than the message.
        messageDetailView.text =
            if (AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) dataPayload!!.message else dataPayload!!.redirectUrl
        try {
            // A trailing "Z" UTC marker is rewritten as "+0000" before parsing. On a parse failure
            // the error is logged and the timestamp view keeps its layout text.
            timeStampView.text =
                DateUtils().formatIsoDate(
                    dataPayload!!.sentAt.replace("Z", "+0000", false),
                    "MMM d, yyyy"
                )
        } catch (e: Exception) {
            ErrorLogger.Companion.logError(e)
        }
        setupToolbar()
        ViewCompat.setAccessibilityHeading(toolbar, true)
        setHasOptionsMenu(true)
        val openGraphLoader: OpenGraphLoader =
            OpenGraphLoader(openGraphCallback, true, context?.let { ShareContext(it) })
        openGraphResult = OpenGraphResult()
        // Matched without regard to case, so "VIEW_IN_APP" also takes the in-app WebView path.
        if (dataPayload!!.redirectType.equals(
                "view_in_app",
                true
            )
        ) {
            // redirectUrl wins over media here and in every later fallback. With neither one
            // present, the media area is hidden.
            if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                dataPayload!!.redirectUrl?.let { showWebView(it) }
            } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                dataPayload!!.media?.let { showWebView(it) }
            } else {
                layoutPlay.visibility = View.GONE
            }
        } else {
            if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                // Links not ending in ".mp4" go through the OpenGraph loader off the main thread,
                // and openGraphCallback handles the result. ".mp4" links instead get a frame
                // extracted directly in the background, and the views update on the main looper.
                if (!dataPayload!!.redirectUrl!!.endsWith(".mp4")) {
                    // GlobalScope.launch with no dispatcher runs on Dispatchers.Default and is not
                    // tied to this fragment's lifecycle.
                    GlobalScope.launch {
                        openGraphLoader.load(dataPayload!!.redirectUrl.toString())
                    }
                } else {
                    showVideoFrame(dataPayload!!.redirectUrl!!)
                }
            } else {
                if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                    if (!dataPayload!!.media!!.endsWith(".mp4")) {
                        GlobalScope.launch {
                            openGraphLoader.load(dataPayload!!.media.toString())
                        }
                    } else {
                        showVideoFrame(dataPayload!!.media!!)
                    }
                } else {
                    // No link and no media means there is nothing to preview.
                    layoutPlay.visibility = View.GONE
                }
            }
        }

        // Clears both pending-push flags once the notification is on screen.
        BaseActivity2.Companion.setPushNotificationReceived(false)
        AppState.pendingPushNotification = false
        setPlayButtonListener()
        return viewGroup
    }

    /**
     * Both outcomes end with url set from the payload or the result. A missing image or a load
     * error falls back to a video frame, and a missing frame falls back to the WebView.
     */
    private val openGraphCallback: OpenGraphCallback = object : OpenGraphCallback {
        override fun onPostResponse(openGraphResult: OpenGraphResult) {
            // A null or empty image means the link has no preview picture, so the code tries to
            // treat the link itself as a video.
            if (openGraphResult.image == null ||
                openGraphResult.image.equals("")
            ) {
                progressBar.visibility = View.VISIBLE
                childLayoutPlay.visibility = View.VISIBLE
                thumbnailLandscape.visibility = View.GONE
                thumbnailPortrait.visibility = View.GONE
                val mainLooper: Looper = Looper.getMainLooper()
                // Extract a video frame in the background, then update the views on the main looper
                GlobalScope.launch {
                    var videoThumbnailBitmap: Bitmap? = null
                    try {
                        if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                            videoThumbnailBitmap = dataPayload!!.redirectUrl?.let { getVideoThumbnail(it) }
                        } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                            videoThumbnailBitmap = dataPayload!!.media?.let { getVideoThumbnail(it) }
                        } else {
                            layoutPlay.visibility = View.GONE
                        }
                    } catch (e: Throwable) {
                        activity?.runOnUiThread(java.lang.Runnable {
                            if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                                dataPayload!!.redirectUrl?.let { showWebView(it) }
                            } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                                dataPayload!!.media?.let { showWebView(it) }
                            } else {
                                layoutPlay.visibility = View.GONE
                            }
                        })
                        ErrorLogger.Companion.logError(e)
                    }

                    // Views may only be changed on the main thread. A null bitmap loads the same
                    // link in the WebView instead, keeping the redirectUrl-before-media order.
                    Handler(mainLooper).post(java.lang.Runnable {
                        if (null != videoThumbnailBitmap) {
                            thumbnailLandscape.visibility = View.VISIBLE
                            thumbnailPortrait.visibility = View.GONE
                            thumbnailLandscape.setImageBitmap(videoThumbnailBitmap)
                            playButton.visibility = View.VISIBLE
                        } else if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                            dataPayload!!.redirectUrl?.let { showWebView(it) }
                        } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                            dataPayload!!.media?.let { showWebView(it) }
                        }

                        // The placeholder and spinner are hidden whichever branch ran above.
                        childLayoutPlay.visibility = View.GONE
                        progressBar.visibility = View.GONE

                        // Same priority as everywhere else: redirectUrl first, then media.
                        if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                            url = dataPayload!!.redirectUrl.toString()
                        } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                            url = dataPayload!!.media.toString()
                        } else {
                            layoutPlay.visibility = View.GONE
                        }
                    })
                }
            } else {
                // Picasso shows the placeholder drawable while loading and also on failure, so the
                // thumbnail is never left blank.
                layoutPlay.visibility = View.VISIBLE
                playButton.visibility = View.VISIBLE
                thumbnailLandscape.visibility = View.VISIBLE
                Picasso.get().load(openGraphResult.image)
                    .placeholder(R.drawable.ic_ph_media).error(R.drawable.ic_ph_media)
                    .into(thumbnailLandscape)
                // The play button then opens the URL reported by OpenGraph, not the payload link.
                url = openGraphResult.url.toString()
            }
        }

        // Same fallback as a missing image, except the gray placeholder layout is not made visible
        // first.
        override fun onError(error: String) {
            progressBar.visibility = View.VISIBLE
            thumbnailLandscape.visibility = View.GONE
            thumbnailPortrait.visibility = View.GONE
            val focusApply = Looper.getMainLooper()
            GlobalScope.launch {
                var videoThumbnailBitmap: Bitmap? = null
                try {
                    if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                        videoThumbnailBitmap = dataPayload!!.redirectUrl?.let { getVideoThumbnail(it) }
                    } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                        videoThumbnailBitmap = dataPayload!!.media?.let { getVideoThumbnail(it) }
                    } else {
                        layoutPlay.visibility = View.GONE
                    }
                } catch (e: Throwable) {
                    ErrorLogger.Companion.logError(e)
                }


                // Runs on the main looper. The nested runOnUiThread below therefore executes at
                // once, since Activity.runOnUiThread runs immediately on the UI thread.
                Handler(focusApply).post(java.lang.Runnable {

                    if (null != videoThumbnailBitmap) {
                        thumbnailLandscape.visibility = View.VISIBLE
                        thumbnailPortrait.visibility = View.GONE
                        thumbnailLandscape.setImageBitmap(videoThumbnailBitmap)
                        playButton.visibility = View.VISIBLE
                        thumbnailLandscape.visibility = View.VISIBLE
                    } else {
                        activity?.runOnUiThread(java.lang.Runnable {
                            if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                                dataPayload!!.redirectUrl?.let { showWebView(it) }
                            } else if (!AppUtils.isNullOrEmpty(
                                    dataPayload!!.media
                                )
                            ) {
                                dataPayload!!.media?.let { showWebView(it) }
                            } else {
                                layoutPlay.visibility = View.GONE
                            }
                        })
                    }

                    childLayoutPlay.visibility = View.GONE
                    progressBar.visibility = View.GONE


                    if (!AppUtils.isNullOrEmpty(dataPayload!!.redirectUrl)) {
                        url = dataPayload!!.redirectUrl.toString()
                    } else if (!AppUtils.isNullOrEmpty(dataPayload!!.media)) {
                        url = dataPayload!!.media.toString()
                    } else {
                        layoutPlay.visibility = View.GONE
                    }


                })
            }
        }
    }


    /**
     * Replaces the up arrow with a close icon; onPageFinished calls it before leaving for a
     * custom-scheme link.
     */
    fun showCloseIcon() {
        val activity = requireActivity() as AppCompatActivity
        activity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
    }

    @SuppressLint("SetJavaScriptEnabled")
    /**
     * Takes the video's first frame off the main thread; the views update on the main looper.
     * url is set whether or not a frame was found, but the play button is only shown when a
     * frame exists.
     */
    private fun showVideoFrame(link: String) {
        GlobalScope.launch {
            val videoThumbnail: Bitmap? = getVideoThumbnail(link)
            Handler(Looper.getMainLooper()).post {
                url = link
                if (videoThumbnail != null) {
                    thumbnailLandscape.visibility = View.VISIBLE
                    thumbnailPortrait.visibility = View.GONE
                    thumbnailLandscape.setImageBitmap(videoThumbnail)
                    playButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Turns on multiple-window support, JavaScript and window opening for the page. The progress
     * display runs from onPageStarted until the page finishes or errors.
     */
    private fun showWebView(s: String) {
        showProgress()
        webView.visibility = View.VISIBLE
        setMenuVisibility(false)
        webView.settings
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = AppUtils.createWebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Runs for each finished page load, so each one sends a "read" update. A URL without a
            // scheme throws on scheme!!.
            override fun onPageFinished(view: WebView, str: String) {
                val scheme: String? = Uri.parse(str).scheme
                // Lowercasing with Locale.ROOT keeps the scheme comparison independent of the
                // device language, for example the Turkish dotless i.
                val ROOT: Locale = Locale.ROOT
                // A page that lands on the "id123" scheme is handed to the browser handler, and
                // this screen is popped off the back stack.
                if ("id123" == scheme!!.lowercase(
                        ROOT
                    )
                ) {
                    webView.visibility = View.GONE
                    showCloseIcon()
                    activity!!.supportFragmentManager.popBackStack()
                    AppUtils.openUrlInBrowser(activity, str)
                }
                hideProgress()
                var appVersionString: String =
                    AppUtils.getVersionCodeName(activity, false)
                var resources: String = activity!!.resources.getString(R.string.app_type)
                var messageId: String = dataPayload!!.notificationId
                var userToken: String =
                    sharedPreferenceData.sharedPreferenceString(activity, "USER_TOKEN")
                var deviceToken: String =
                    sharedPreferenceData.sharedPreferenceString(activity, "DEVICE_TOKEN")
                var nowIso: String = DateUtils().nowIso()
                // Positional order matters: version, app type, notification id, user token, device
                // token, action, timestamp.
                sendNotificationData(
                    appVersionString,
                    resources,
                    messageId,
                    userToken,
                    deviceToken,
                    "read",
                    nowIso
                )
            }

            override fun onPageStarted(view: WebView, str: String, bitmap: Bitmap?) {
                showLoading()
                setProgressVisible(true)
            }

            // Only stops the progress display; no fallback content is loaded.
            override fun onReceivedError(
                webView: WebView,
                webResourceRequest: WebResourceRequest,
                webResourceError: WebResourceError
            ) {
                super.onReceivedError(webView, webResourceRequest, webResourceError)
                hideProgress()
            }
        }
        // Normal caching when online. With no network, cached pages are used even when stale, and
        // the network is tried only on a cache miss.
        webView.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
        if (!AppUtils.isNetworkConnected(activity)) {
            webView.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        }
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView.loadUrl(s)
    }


    @SuppressLint("StaticFieldLeak")
    private fun setPlayButtonListener() {
        playButton.setOnClickListener { view -> onPlayButtonClicked(view) }
    }

    /**
     * Three cases in order. A non-empty OpenGraph URL goes to MediaPlayerActivity under
     * "VIDEO_URL". Otherwise url ending in ".mp4" also goes to the player. For example, "clip.mp4"
     * plays in the app while "page.html" opens in the browser.
     */
    private fun onPlayButtonClicked(view: View) {

        if (openGraphResult.url != null &&
            !openGraphResult.url.equals("")
        ) {
            val bundle = Bundle()
            AppUtils.startActivityWithExtra(
                activity,
                MediaPlayerActivity::class.java,
                bundle,
                "VIDEO_URL",
                openGraphResult.url,
                true,
                ""
            )
            return
        }
        // endsWith is case-sensitive, so "clip.MP4" goes to the browser.
        if (url.endsWith(".mp4")) {
            val bundle = Bundle()
            AppUtils.startActivityWithExtra(
                activity,
                MediaPlayerActivity::class.java,
                bundle,
                "VIDEO_URL",
                url,
                true,
                ""
            )
            return
        }
        AppUtils.openUrlInBrowser(context, url)
    }

    /**
     * The activity must be an AppCompatActivity with a support action bar; otherwise the !! casts
     * throw.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!
            .setHomeAsUpIndicator(R.drawable.ic_close)
        (activity as AppCompatActivity?)!!.supportActionBar!!.title =
            requireActivity().resources.getString(R.string.notification)
        toolbar.contentDescription = getString(R.string.notification)
    }

    /**
     * Clearing first drops items left by other fragments before the archive menu is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
        menuInflater.inflate(R.menu.fragment_archive, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
        AppUtils.styleMenuItems(activity, menu)
    }


    /**
     * Error codes in the ErrorMessages list trigger logout, but only when a stored
     * "SUCCESS_DASHBOARD" value exists. Every other case shows the error as a snackbar on this
     * screen.
     */
    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateResult) {
        if (ErrorMessages().errorCodes.contains(updateNotificationErrorEvent.errorCode)) {
            val getPublishedSettingResponse: String =
                sharedPreferenceData.sharedPreferenceString(activity, "SUCCESS_DASHBOARD")
            if (getPublishedSettingResponse.isNotEmpty()) {
                AppUtils.handleLogoutByMessage(
                    activity,
                    sharedPreferenceData,
                    updateNotificationErrorEvent.errorCode,
                    updateNotificationErrorEvent.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(
                        activity,
                        updateNotificationErrorEvent.errorCode,
                        updateNotificationErrorEvent.errorMessage
                    ),
                    true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(
                    activity,
                    updateNotificationErrorEvent.errorCode,
                    updateNotificationErrorEvent.errorMessage
                ),
                true
            )
        }
    }

    /**
     * Acts only on a case-insensitive "success" status with action "archive". "read" responses and
     * failures are ignored here.
     */
    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateResponseWrapper) {
        if (updateNotificationResponseEvent.response.status.equals(
                "success",
                true
            )
        ) {
            if (updateNotificationResponseEvent.response.action == "archive") {
                val instance: IdeeDatabaseHelper =
                    IdeeDatabaseHelper.getInstance(activity)
                // Removes the archived notification from the local database so it no longer
                // appears in stored lists.
                instance.deleteNotification(dataPayload!!.notificationId)
                AppUtils.showSnackbar(
                    updateNotificationResponseEvent.response.message,
                    activity,
                    false
                )
                // The one-second delay leaves the snackbar visible, and the isAdded check keeps
                // goBack from calling requireActivity after the fragment has detached.
                Handler().postDelayed({ if (isAdded) goBack() }, 1000)
            }
        }
    }

    /**
     * Queues two back-stack pops, leaving both this screen and the entry beneath it, the same as
     * the home button.
     */
    private fun goBack() {
        requireActivity().supportFragmentManager.popBackStack()
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * The parameters map onto updateNotification in the same order. The stored default region and
     * this fragment are passed along with them.
     */
    private fun sendNotificationData(
        s1: String?, s2: String?, s3: String?, s4: String?, s5: String?, str: String?, s6: String?
    ) {
        val region: String =
            sharedPreferenceData.sharedPreferenceString(
                activity,
                "DEFAULT_REGION"
            )
        notificationApiClient!!.updateNotification(
            "YOUR_APP_ID",
            s1,
            s2,
            s3,
            s4,
            s5,
            str,
            s6,
            this@PushNotificationFragment,
            region
        )
    }

    /**
     * Home pops twice, matching goBack. Archive asks for confirmation first and sends nothing
     * until the positive button is pressed.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            requireActivity().supportFragmentManager.popBackStack()
            requireActivity().supportFragmentManager.popBackStack()
            return true
        }
        if (menuItem.itemId == R.id.archive_menu_item) {
            MessageDialog(
                activity,
                requireActivity().resources.getString(R.string.confirmed_required_revoke),
                requireActivity().resources.getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                requireActivity().resources.getString(R.string.yes_continue),
                requireActivity().resources.getString(android.R.string.cancel),
                object : UpdateDialogCallback {
                    override fun onPositive() {
                        // Any failure while gathering tokens or the id is logged, and no request
                        // is sent.
                        try {
                            var appVersionString: String =
                                AppUtils.getVersionCodeName(activity, false)
                            var resources: String =
                                activity!!.resources.getString(R.string.app_type)
                            var messageId: String = dataPayload!!.notificationId
                            var userToken: String =
                                sharedPreferenceData.sharedPreferenceString(activity, "USER_TOKEN")
                            var deviceToken: String =
                                sharedPreferenceData.sharedPreferenceString(activity, "DEVICE_TOKEN")
                            var nowIso: String = DateUtils().nowIso()
                            sendNotificationData(
                                appVersionString,
                                resources,
                                messageId,
                                userToken,
                                deviceToken,
                                "archive",
                                nowIso
                            )
                        } catch (e: Exception) {
                            ErrorLogger.Companion.logError(e)
                        }
                    }

                    // Cancel and the dialog's other callbacks intentionally do nothing.
                    override fun onNegative() {}
                    override fun onMessage(input: CharSequence) {
                    }

                    override fun onResult(
                        index: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {

                    }

                })
        }

        // Unhandled items, including archive after its dialog opens, fall through to the default
        // handling.
        return super.onOptionsItemSelected(menuItem)
    }
}
