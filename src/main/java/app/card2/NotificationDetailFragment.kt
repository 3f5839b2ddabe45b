/*
 * Shows one push notification in detail: its title, formatted send date, message with tappable
 * links, and a preview of its redirect link or media link. createContentView reads the
 * notification from the arguments, binds the views, and then picks a path. The path is an in-app
 * WebView when viewUrlOption is "view_in_app", a frame taken straight from .mp4 links, or an Open
 * Graph lookup whose callback shows the page image or falls back to frame extraction. The field
 * url, written along these paths, is what onPlayClick opens in MediaPlayerActivity or the browser.
 * The archive menu item confirms, then sends an archive update; the Otto-subscribed handlers
 * delete the local row and leave on success, or report the error.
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
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Patterns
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
import androidx.coordinatorlayout.widget.CoordinatorLayout
import rb.UpdateNotificationRepository
import rb.UpdateResponseWrapper
import rb.UpdateResult
import app.database.IdeeDatabaseHelper
import app.model.Organization
import app.util.MessageDialog
import app.util.AppUtils
import app.util.DateUtils
import app.util.ErrorMessages
import app.util.UpdateDialogCallback
import com.dorbedex.dorbedex.MediaPlayerActivity
import com.squareup.picasso.Picasso
import com.squareup.otto.Subscribe
import io.id123.unionid.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.util.ErrorLogger
import notification.PushNotification
import app.opengraph.OpenGraphCallback
import app.opengraph.OpenGraphLoader
import app.opengraph.OpenGraphResult
import app.opengraph.ShareContext
import app.account.SharedPreferenceData

class NotificationDetailFragment : BaseFragment() {

    /**
     * Play-button target, assigned by showVideoFrame and by the callback's branches; reading it
     * before any assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var url: String
    /**
     * Filled by readArguments; almost every method reads it, so readArguments must run before
     * onViewCreated and any preview path.
     */
    private lateinit var notification: PushNotification
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var thumbnailPortrait: ImageView
    private lateinit var thumbnailLandscape: ImageView
    private lateinit var playButton: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutPlay: RelativeLayout
    private lateinit var childLayoutPlay: RelativeLayout
    private lateinit var webView: WebView
    private lateinit var detailInstituteName: TextView
    /**
     * Only assigned, to an empty result, in createContentView; the callback's parameter of the
     * same name shadows this field, so onPlayClick reads the field as created there.
     */
    private lateinit var openGraphResult: OpenGraphResult
    private val notificationRepository = UpdateNotificationRepository()
    private val sharedPreferenceData = SharedPreferenceData()

    /**
     * Receives the Open Graph outcome. With a page image it shows that image and sets url. Without
     * one, or on error, it falls back to pulling a video frame from the notification's own link in
     * a GlobalScope coroutine and posts the result to the main thread.
     */
    private val callback: OpenGraphCallback = object : OpenGraphCallback {
        override fun onPostResponse(openGraphResult: OpenGraphResult) {

            val imageUrl = openGraphResult.imageUrl

            // A null or empty imageUrl, e.g. "", takes the frame-extraction branch below.
            if (imageUrl != null && !imageUrl.equals("")) {

                layoutPlay.visibility = android.view.View.VISIBLE
                playButton.visibility = android.view.View.VISIBLE
                thumbnailLandscape.visibility = android.view.View.VISIBLE
                // Picasso loads asynchronously and shows the same placeholder drawable while
                // loading and on failure.
                val picasso = Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.ic_ph_media).error(R.drawable.ic_ph_media)
                picasso.into(thumbnailLandscape)

                // A page without a video opens itself.
                url = (openGraphResult.videoUrl ?: openGraphResult.url).toString()
            } else {
                // Progress bar and gray child layout cover the area while the frame is extracted;
                // the posted block hides both again.
                progressBar.visibility = View.VISIBLE
                childLayoutPlay.visibility = android.view.View.VISIBLE
                thumbnailLandscape.visibility = View.GONE
                thumbnailPortrait.visibility = View.GONE
                // Bound to the main looper so the coroutine, which runs off the UI thread, can
                // hand its result to the views.
                val main = Handler(Looper.getMainLooper())
                GlobalScope.launch {
                    // Perform background work
                    val bitmap: Bitmap? = try {

                        // redirectUrl wins over media whenever both are non-empty; the same order
                        // is used in createContentView, updateThumbnailView and both url
                        // assignments.
                        if (!AppUtils.isNullOrEmpty(notification.redirectUrl))
                            notification.redirectUrl?.let { extractFrame(it) }
                        else {
                            if (!AppUtils.isNullOrEmpty(notification.media))
                                notification.media?.let { extractFrame(it) }
                            else {
                                layoutPlay.visibility = View.GONE
                                null
                            }

                        }
                    } catch (e: Throwable) {
                        // This inner handler is reached only if logging itself throws; the link is
                        // then loaded in the WebView on the UI thread instead.
                        try {
                            ErrorLogger.log(e)
                        } catch (e: Throwable) {
                            activity?.runOnUiThread {
                                if (!AppUtils.isNullOrEmpty(notification.redirectUrl)) {
                                    notification.redirectUrl?.let { loadWebContent(it) }
                                } else if (!AppUtils.isNullOrEmpty(notification.media)) {
                                    notification.media?.let { loadWebContent(it) }
                                } else {
                                    layoutPlay.visibility = View.GONE
                                }
                            }
                            ErrorLogger.log(e)
                        }
                        // Any failure becomes a null bitmap, so the posted block only resets the
                        // progress views and url.
                        null
                    }

                    // Update UI with the result
                    main.post {
                        // With a null bitmap both thumbnails stay hidden, as set at the start of
                        // this branch.
                        if (bitmap != null) {
                            thumbnailLandscape.visibility = View.VISIBLE
                            thumbnailPortrait.visibility = View.GONE
                            thumbnailLandscape.setImageBitmap(bitmap)
                            playButton.visibility = View.VISIBLE
                        }
                        childLayoutPlay.visibility = View.GONE
                        progressBar.visibility = View.GONE
                        // url points at the same link the frame was taken from; with neither link
                        // set, url keeps whatever value it already had.
                        if (!AppUtils.isNullOrEmpty(notification.redirectUrl)) {
                            url = notification.redirectUrl.toString()
                        } else if (!AppUtils.isNullOrEmpty(notification.media)) {
                            url = notification.media.toString()
                        }
                    }
                }
            }
        }

        // Same frame fallback, but a null bitmap loads the link in the WebView through
        // updateThumbnailView, and the play area is hidden when neither link exists.
        override fun onError(error: String) {
            progressBar.visibility = View.VISIBLE
            thumbnailLandscape.visibility = View.GONE
            thumbnailPortrait.visibility = View.GONE
            val main = Handler(Looper.getMainLooper())
            GlobalScope.launch {
                // Perform background work
                val bitmap: Bitmap? = try {
                    if (!AppUtils.isNullOrEmpty(notification.redirectUrl))
                        notification.redirectUrl?.let { extractFrame(it) }
                    else {
                        if (!AppUtils.isNullOrEmpty(notification.media))
                            notification.media?.let { extractFrame(it) }
                        else {
                            layoutPlay.visibility = View.GONE
                            null
                        }

                    }
                } catch (e: Throwable) {
                    ErrorLogger.log(e)
                    null
                }

                // Update UI with the result
                main.post {
                    if (bitmap != null) {
                        thumbnailLandscape.visibility = View.VISIBLE
                        thumbnailPortrait.visibility = View.GONE
                        thumbnailLandscape.setImageBitmap(bitmap)
                        playButton.visibility = View.VISIBLE
                        thumbnailLandscape.visibility = View.VISIBLE
                    } else {
                        // Already on the main thread inside main.post, so runOnUiThread runs the
                        // block at once; with no attached activity it is skipped.
                        activity?.runOnUiThread {
                            updateThumbnailView()
                        }

                    }
                    childLayoutPlay.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    if (!AppUtils.isNullOrEmpty(notification.redirectUrl)) {
                        url = notification.redirectUrl.toString()
                    } else if (!AppUtils.isNullOrEmpty(notification.media)) {
                        url = notification.media.toString()
                    } else {
                        layoutPlay.visibility = View.GONE
                    }
                }
            }

        }
    }

    /**
     * Without an arguments bundle, notification stays uninitialized; with a bundle lacking
     * "NOTIFICATION_MODEL" the !! throws NullPointerException.
     */
    private fun readArguments() {
        if (arguments != null) {
            val parcelable = requireArguments().getParcelable<Parcelable>("NOTIFICATION_MODEL")
            notification = parcelable!! as PushNotification
        }
    }

    /**
     * Binds views and fills them from notification; the !! on the first lookup makes a null view
     * throw before any field is set.
     */
    override fun onViewCreated(view: View?) {
        webView = view?.findViewById<WebView>(R.id.web_view)!!
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        thumbnailPortrait = view.findViewById(R.id.video_thumbnail_portrait)
        thumbnailLandscape = view.findViewById(R.id.video_thumbnail_landscape)
        progressBar = view.findViewById(R.id.progress_view)
        view.findViewById<View>(R.id.layout_of_play)
        childLayoutPlay = view.findViewById(R.id.child_layout_of_play)
        layoutPlay = view.findViewById(R.id.layout_of_play)
        childLayoutPlay.setBackgroundResource(R.color.gray_color_vector)
        detailInstituteName = view.findViewById(R.id.detail_institute_name)
        detailInstituteName.text = notification.title
        val detailDate: TextView = view.findViewById(R.id.detail_date_of_notification)
        try {
            val dateUtils = DateUtils()
            // A trailing "Z" becomes the numeric offset "+0000" before parsing; "MMM d, yyyy"
            // yields an abbreviated month, an unpadded day and a four-digit year. A parse failure
            // is logged and the date view keeps its layout text.
            detailDate.text = dateUtils.formatIsoDate(notification.sentAt?.replace("Z", "+0000"), "MMM d, yyyy")
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        val detailDesc: TextView = view.findViewById(R.id.detail_desc_of_notification)
        detailDesc.text = notification.fullMessage
        // Turns phone numbers, email addresses and web URLs in the message into clickable links.
        linkifyText(detailDesc)

        playButton = view.findViewById(R.id.play_button)
        // Play taps go to onPlayClick, which relies on url or openGraphResult.videoUrl.
        playButton.setOnClickListener { onPlayClick(it) }
    }

    /**
     * Order matters: inflate, readArguments, then onViewCreated, which reads notification, then
     * action bar setup, then the preview path. Returns the inflated view in every branch.
     */
    @SuppressLint("StaticFieldLeak")
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_notification_detail, container, false)

        readArguments()
        onViewCreated(view)
        val title = requireActivity().resources.getString(R.string.notifications)
        setActionBarTitle(title)
        setHasOptionsMenu(true)
        // Null when the fragment has no context; the loader receives it either way.
        val shareContext = context?.let { ShareContext(it) }
        val openGraphLoader = OpenGraphLoader(callback, true, shareContext)
        openGraphResult = OpenGraphResult()

        // Compared ignoring case, so "VIEW_IN_APP" also loads the page in the WebView; any other
        // value goes to a preview path.
        if (notification.viewUrlOption.equals("view_in_app", true)) {
            if (!AppUtils.isNullOrEmpty(notification.redirectUrl)){
                notification.redirectUrl?.let { loadWebContent(it) }
            } else if (!AppUtils.isNullOrEmpty(notification.media)) {
                notification.media?.let { loadWebContent(it) }
            } else {
                layoutPlay.visibility = android.view.View.GONE
            }
        } else if (!AppUtils.isNullOrEmpty(notification.redirectUrl)) {
            // endsWith is case-sensitive: a link ending ".mp4" goes straight to frame extraction,
            // while one ending ".MP4" goes through the Open Graph loader.
            if (notification.redirectUrl!!.endsWith(".mp4")){
                showVideoFrame(notification.redirectUrl!!)
            } else {
                // Loading runs in a coroutine; its outcome arrives through callback.
                GlobalScope.launch {
                    openGraphLoader.load(notification.redirectUrl.toString())
                }
            }


        } else if (!AppUtils.isNullOrEmpty(notification.media)) {
            if (notification.media!!.endsWith(".mp4")){
                showVideoFrame(notification.media!!)
            } else {
                GlobalScope.launch {
                    openGraphLoader.load(notification.media.toString())
                }
            }
        } else {
            // No link at all: the play area is hidden and url stays unset.
            layoutPlay.visibility = android.view.View.GONE
        }
        return view
    }

    /**
     * url is set even when no frame is extracted. The frame is taken off the main thread, and the
     * play button is shown only when there is one.
     */
    private fun showVideoFrame(link: String) {
        url = link
        GlobalScope.launch {
            // Blocking network read, which is why it runs inside the coroutine.
            val bitmap: Bitmap? = extractFrame(link)
            // Views are touched only on the main thread; with no frame the play button is left as
            // it was.
            Handler(Looper.getMainLooper()).post {
                if (bitmap != null) {
                    thumbnailLandscape.visibility = View.VISIBLE
                    thumbnailPortrait.visibility = View.GONE
                    thumbnailLandscape.setImageBitmap(bitmap)
                    playButton.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun linkifyText(view: TextView) {
        // The Linkify filters keep only matches with enough digits for a phone number and strip
        // formatting to build the "tel:" link.
        Linkify.addLinks(view, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter)
        // Without LinkMovementMethod the link spans would be drawn but not respond to taps.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
        Linkify.addLinks(view, Patterns.EMAIL_ADDRESS, "mailto:")
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
        Linkify.addLinks(view, Patterns.WEB_URL, "https://", arrayOf("http://"), null, null)
        view.setLinkTextColor(requireActivity().resources.getColor(R.color.link_color))
    }

    /**
     * Loads the first non-empty link, redirectUrl before media, in the WebView, or hides the play
     * area when neither exists.
     */
    private fun updateThumbnailView() {
        if (!AppUtils.isNullOrEmpty(notification.redirectUrl)) {
            notification.redirectUrl?.let { loadWebContent(it) }
        } else if (!AppUtils.isNullOrEmpty(notification.media)) {
            notification.media?.let { loadWebContent(it) }
        } else {
            layoutPlay.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebContent(url: String) {
        showProgress()
        webView.visibility = View.VISIBLE
        setMenuVisibility(false)
        webView.settings
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = AppUtils.createWebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showLoading()
                // Each new page load shows a loader the user may cancel.
                setProgressCancelable(true)
            }
            override fun onPageFinished(view: WebView, url: String) {
                val scheme = Uri.parse(url).scheme!!
                // A finished page whose URL uses this custom scheme (case-insensitive) closes the
                // WebView, leaves the fragment and hands the URL to the browser helper.
                if ("id123" == scheme.lowercase()) {
                    webView.visibility = View.GONE
                    setCloseIcon()
                    activity!!.supportFragmentManager.popBackStack()
                    AppUtils.openUrlInBrowser(activity, url)
                }
                // Runs for every finished page, so the progress indicator is dismissed whether or
                // not the scheme matched.
                hideProgress()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Errors only dismiss the progress indicator; the WebView keeps whatever it
                // displayed.
                hideProgress()
            }
        }

        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Offline, cached resources are used even when expired, so previously visited pages can
        // still render.
        if (!AppUtils.isNetworkConnected(activity)) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.loadUrl(url)
    }

    /**
     * Decision order: a non-empty Open Graph videoUrl opens MediaPlayerActivity with that URL;
     * otherwise a url ending in ".mp4" opens the player with url under "VIDEO_URL"; anything else
     * opens in the browser.
     */
    private fun onPlayClick(view: View) {
       if (openGraphResult.videoUrl != null && !openGraphResult.videoUrl.equals("")){
            val bundle = Bundle()

            AppUtils.startActivityWithExtra(
                activity,
                MediaPlayerActivity::class.java,
                bundle,
                "VIDEO_URL",
                openGraphResult.videoUrl,
                true,
                ""
            )
        } else  if (url.endsWith(".mp4")){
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
        }
        else {
            AppUtils.openUrlInBrowser(context, url)
        }
    }


    /**
     * Each !! throws if the activity is absent or has no support action bar; the cast requires an
     * AppCompatActivity host.
     */
    private fun setActionBarTitle(title: String?) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(title)
    }

    /**
     * Replaces the up indicator with a close icon; called when the WebView hands a custom-scheme
     * URL to the browser.
     */
    fun setCloseIcon(){
        (requireActivity() as AppCompatActivity).supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items contributed by the activity or other fragments before inflating the archive
        // menu.
        menu.clear()
        inflater.inflate(R.menu.fragment_archive, menu)
        super.onCreateOptionsMenu(menu, inflater)
        AppUtils.styleMenuItems(activity, menu)
    }

    /**
     * Only the archive item opens the confirmation dialog; for every item, archive included, the
     * return value comes from super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.archive_menu_item) {
            MessageDialog(activity, requireActivity().resources.getString(R.string.confirmed_required_revoke),
                requireActivity().resources.getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                requireActivity().resources.getString(R.string.yes_continue),
                requireActivity().resources.getString(android.R.string.cancel),
                object : UpdateDialogCallback {
                    override fun onPositive() {
                        // Any exception, such as a null notification.id hitting !!, is logged and
                        // no archive request is sent.
                        try {
                            val version = AppUtils.getVersionCodeName(activity, false)
                            val appType = activity!!.resources.getString(R.string.app_type)
                            val orgId = notification.id!!
                            val userToken = sharedPreferenceData.getPref(activity, "USER_TOKEN")
                            val deviceToken = sharedPreferenceData.getPref(activity, "DEVICE_TOKEN")
                            // Timestamp of the archive action, taken when the user confirms.
                            val timestamp = DateUtils().nowIso()
                            updateNotification(version, appType, orgId, userToken, deviceToken, timestamp)
                        } catch (e: Exception) {
                            ErrorLogger.log(e)
                        }
                    }

                    override fun onNegative() {}

                    override fun onResult(i: Int, selectData: String, selectDataUrl: String, organization: Organization) {}

                    override fun onMessage(input: CharSequence) {}
                })
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateNotification(version: String, appType: String, notificationId: String, userToken: String, deviceToken: String, timestamp: String) {
        // Region is read from preferences at call time; status is always "archive" for this
        // screen.
        val region = sharedPreferenceData.getPref(activity, "DEFAULT_REGION")
        val status = "archive"
        notificationRepository.updateNotification("YOUR_PARTNER_ID", version, appType, notificationId, userToken, deviceToken, status, timestamp, this, region)
    }

    /**
     * Runs after a delay, so it pops the back stack only while the fragment is still attached.
     */
    private fun refreshAfterDelay() {
        if (isAdded() && isAdded()) {
            getParentFragmentManager().popBackStack()
        }
    }

    @Subscribe
    fun onUpdateNotificationDataErrorEvent(updateNotificationErrorEvent: UpdateResult) {
        val isSkippableCode = ErrorMessages().skippableErrorCodes.contains(updateNotificationErrorEvent.errorCode)
        if (isSkippableCode && sharedPreferenceData.getPref(activity, "SUCCESS_DASHBOARD").isNotEmpty()) {
            AppUtils.handleLogoutByMessage(activity, sharedPreferenceData, updateNotificationErrorEvent.errorCode, updateNotificationErrorEvent.errorMessage)
        } else {
            val errorMessage = ErrorMessages.getErrorMessage(activity, updateNotificationErrorEvent.errorCode, updateNotificationErrorEvent.errorMessage)
            AppUtils.showSnackbarOnLayout(coordinatorLayout, errorMessage, true)
        }
    }

    @Subscribe
    fun onUpdateNotificationDataResponseEvent(updateNotificationResponseEvent: UpdateResponseWrapper) {
        try {
            if (updateNotificationResponseEvent.response.status.equals("success", ignoreCase = true)) {
                val ideeDatabaseHelper = IdeeDatabaseHelper.getInstance(activity)
                ideeDatabaseHelper.deleteNotification(notification.id)
                // Handler() binds to the calling thread's looper; the pop happens 1000 ms later
                // through refreshAfterDelay.
                Handler().postDelayed({ refreshAfterDelay() }, 1000)
            }
        } catch (ignored: Exception) {
        }
    }

    companion object {
        /**
         * Opens the remote video with an empty header map and returns a representative frame. Any
         * exception, including the !! on a missing frame, is logged and yields null. finally
         * releases the retriever on both paths, after the return value is read. Every call here
         * runs inside a coroutine because this blocks on the network.
         */
        private fun extractFrame(vidURL: String): Bitmap? {
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            try {
                mediaMetadataRetriever = MediaMetadataRetriever()
                val headers = HashMap<String, String>()
                mediaMetadataRetriever.setDataSource(vidURL, headers)
                return mediaMetadataRetriever.frameAtTime!!

            } catch (exception: Exception) {
                ErrorLogger.log(exception)
            } finally {
                mediaMetadataRetriever?.release()
            }

            return null
        }
    }
}
