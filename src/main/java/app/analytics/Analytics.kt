/*
 * Sends named events, their parameters and user properties to Firebase Analytics through one
 * app-wide object, and keeps the event-name strings that callers pass in. init must run first with
 * an Activity. The tracking, reset and property methods all use that stored Activity to get the
 * FirebaseAnalytics instance. If init has not run, the !! on it throws, the catch block passes the
 * message to ErrorLogger, and the call has no other effect. Most alias fields and wrapper methods
 * forward to a small set of values and to trackEvent or trackEventMap.
 */
package app.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.HashMap
import org.json.JSONObject
import app.util.ErrorLogger

@SuppressLint("StaticFieldLeak")
object Analytics {
    @JvmField
    var appLaunchedEvent = "App_Launched"
    private var skipTutorialEvent = "Skip_Tutorial"
    private var completedTutorialEvent = "Completed_Tutorial"
    private var requestToAddEvent = "Request_to_Add"
    @JvmField
    var searchInstituteEvent = "Search_Institute"
    @JvmField
    var selectInstituteEvent = "Select_Institute"
    @JvmField
    var logoutEvent = "Logout"
    /**
     * This is private. Callers reach it through refreshEventName or getPullToRefreshEvent.
     */
    private var pullToRefreshEvent = "Pull_to_Refresh"
    @JvmField
    var resendOtpEvent = "Resend_OTP"
    @JvmField
    var viewCardEvent = "View_Card"
    private var viewProfileEvent = "View_Profile"
    @JvmField
    var addCardEvent = "Add_Card"
    @JvmField
    var removeCardEvent = "Remove_Card"
    @JvmField
    var updateCardEvent = "Update_Card"
    @JvmField
    var removePhoneEvent = "Remove_Phone"
    @JvmField
    var addPhoneNumberEvent = "Add_Phone_Number"
    @JvmField
    var changePhoneNumberEvent = "Change_Phone_Number"
    @JvmField
    var changeEmailEvent = "Change_Email"
    @JvmField
    var deauthorizeDeviceEvent = "Deauthorize_Device"
    @JvmField
    var updateProfilePictureEvent = "Update_Profile_Picture"
    @JvmField
    var updateProfileInfoEvent = "Update_Profile_Info"
    @JvmField
    var registrationEvent = "Registration"
    @JvmField
    var loginEvent = "Login"
    @JvmField
    var syncApiErrorEvent = "Sync_API_Error"
    @JvmField
    var errorEvent = "Error"
    @JvmField
    var httpErrorEvent = "HTTP_Error"
    @JvmField
    var ratingsAskedEvent = "Ratings_Asked"
    @JvmField
    var ratingsLikedEvent = "Ratings_Liked"
    @JvmField
    var ratingsDislikeEvent = "Ratings_Dislike"
    @JvmField
    var ratingsCancelEvent = "Ratings_Cancel"
    /**
     * Unlike the other names, this one is lowercase. Callers reach it only through
     * FEEDBACK_RATING.
     */
    private var optedFeedback = "opted_feedback"
    @JvmField
    var actionKey = "action"
    @JvmField
    var verifyJwtEvent = "Verify_JWT"
    @JvmField
    var clearCardCacheEvent = "Clear_Card_Cache"
    @JvmField
    var copyPublicKeyEvent = "Copy_Public_Key"
    @JvmField
    var institutionSearchFiltersEvent = "Institution_Search_Filters"
    @JvmField
    var showPublicKeyEvent = "Show_Public_Key"
    @JvmField
    var barcodeGeneratorFailedEvent = "Barcode_generator_failed"
    @JvmField
    var signatureEvent = "Signature"
    @JvmField
    var resetAppUpdateCounterEvent = "Reset_App_Update_counter"
    @JvmField
    var addAlternateEmailEvent = "add_alternate_email"
    @JvmField
    var unlinkAlternateEmailEvent = "unlink_alternate_email"
    @JvmField
    var rootedPhoneAccessEvent = "rooted_phone_access"

    // The names callers use for the events above.
    @JvmField val REGISTER_EVENT = registrationEvent
    /**
     * Several aliases share one value, so REGISTER_EVENT, EVENT_REGISTER and REGISTER_EMAIL all
     * log as "Registration" and cannot be told apart in reports.
     */
    @JvmField val EVENT_REGISTER = registrationEvent
    @JvmField val REGISTER_EMAIL = registrationEvent
    @JvmField val registerEvent = registrationEvent
    @JvmField val eventRegister = registrationEvent
    @JvmField val LOGIN_EVENT = loginEvent
    @JvmField val EVENT_LOGIN = loginEvent
    @JvmField val RESTORE_EMAIL = loginEvent
    @JvmField val RESTORE_EVENT = loginEvent
    @JvmField val eventLogin = loginEvent
    @JvmField val LOGOUT = logoutEvent
    @JvmField val CHANGE_EMAIL = changeEmailEvent
    @JvmField val ADD_ALTERNATE_EMAIL = addAlternateEmailEvent
    @JvmField val EDIT_PHONE_NUMBER = changePhoneNumberEvent
    @JvmField val editPhoneEvent = changePhoneNumberEvent
    @JvmField val UNLINK_PHONE_NUMBER = removePhoneEvent
    @JvmField val addPhoneEvent = addPhoneNumberEvent
    /**
     * This logs under the same name as addPhoneEvent, so only the parameters sent with it can
     * separate failed attempts from successful ones.
     */
    @JvmField val addPhoneFailureEvent = addPhoneNumberEvent
    @JvmField val UPDATE_PROFILE = updateProfileInfoEvent
    @JvmField val DEVICE_REVOKED = deauthorizeDeviceEvent
    @JvmField val REVOKE_DEVICE_EVENT = deauthorizeDeviceEvent
    @JvmField val EVENT_CREATE_CARD = addCardEvent
    @JvmField val ISSUE_CARD = addCardEvent
    @JvmField val CARD_CREATION = addCardEvent
    @JvmField val CARD_EVENT = addCardEvent
    /**
     * Despite its generic name, this resolves to "Add_Card".
     */
    @JvmField val EVENT_NAME = addCardEvent
    @JvmField val eventCardSubmit = addCardEvent
    @JvmField val cardCheckEvent = addCardEvent
    @JvmField val EVENT_UPDATE_CARD = updateCardEvent
    @JvmField val eventCardUpdate = updateCardEvent
    @JvmField val UNLINK_CARD_EVENT = removeCardEvent
    @JvmField val SEARCH_ORGANISATION = searchInstituteEvent
    @JvmField val EVENT_ORGANISATION_SELECTED = selectInstituteEvent
    /**
     * A card template selection is logged as "Select_Institute".
     */
    @JvmField val cardTemplateSelected = selectInstituteEvent
    @JvmField val FILTER_SCREEN = institutionSearchFiltersEvent
    @JvmField val SIGNATURE = signatureEvent
    @JvmField val CLEAR_CACHE = clearCardCacheEvent
    @JvmField val APP_STATS_RESET = resetAppUpdateCounterEvent
    @JvmField val refreshEventName = pullToRefreshEvent
    @JvmField val FEEDBACK_RATING = optedFeedback
    @JvmField val RATING_SHOWN = ratingsAskedEvent
    @JvmField val RATING_GOOD = ratingsLikedEvent
    @JvmField val RATING_BAD = ratingsDislikeEvent
    @JvmField val RATING_CANCEL = ratingsCancelEvent
    // Failures the server reports, and failed HTTP calls.
    @JvmField val ERROR_EVENT = errorEvent
    @JvmField val FAILURE_EVENT = errorEvent
    @JvmField val API_ERROR = errorEvent
    @JvmField val EVENT_API_ERROR = errorEvent
    /**
     * The token aliases are split. TOKEN_API_RESPONSE logs "Error", while TOKEN_API_ERROR logs
     * "HTTP_Error".
     */
    @JvmField val TOKEN_API_RESPONSE = errorEvent
    @JvmField val EVENT_VERIFY_USER_FAILED = errorEvent
    @JvmField val UPDATE_USER_API_ERROR = errorEvent
    @JvmField val cardInfoFailureEvent = errorEvent
    /**
     * This is the only alias that reaches "Sync_API_Error".
     */
    @JvmField val SERVER_ERROR_EVENT = syncApiErrorEvent
    @JvmField val HTTP_ERROR = httpErrorEvent
    @JvmField val HTTP_ERROR_EVENT = httpErrorEvent
    @JvmField val HTTP_FAILURE_EVENT = httpErrorEvent
    @JvmField val EVENT_API_FAILURE = httpErrorEvent
    @JvmField val TOKEN_API_ERROR = httpErrorEvent
    @JvmField val EVENT_VERIFY_USER_ERROR = httpErrorEvent
    @JvmField val UPDATE_USER_HTTP_ERROR = httpErrorEvent
    @JvmField val cardInfoErrorEvent = httpErrorEvent
    // Events with no name above.
    @JvmField val verifyEvent = "Verify_Code"
    /**
     * verifyTracker and defaultEvent copy verifyEvent, so all three log "Verify_Code".
     */
    @JvmField val verifyTracker = verifyEvent
    @JvmField val defaultEvent = verifyEvent
    @JvmField val DEVICE_INFO = "Device_Info"
    @JvmField val DASHBOARD_LOADED = "Dashboard_Loaded"
    
    /**
     * This is the only Context the tracking methods use. It stays referenced until a later init
     * replaces it, and it is null before the first init.
     */
    @SuppressLint("StaticFieldLeak")
    private var currentActivity: Activity? = null

    /**
     * This returns Unit and has no effect. It is static so that Java can call it directly.
     */
    @JvmStatic
    fun doNothing(): Unit = Unit

    fun init(context: Context): Unit = setCurrentActivity(context)

    /**
     * This sends one event with a single string parameter. The string template turns the value
     * into text, so 3 becomes "3" and null becomes "null".
     */
    @JvmStatic
    fun trackEvent(eventName: String?, key: String?, value: Any?) {
        try {
            // Before init, currentActivity!! throws NullPointerException. The catch below logs it
            // and the event is dropped.
            val instance = FirebaseAnalytics.getInstance(this.currentActivity!!)
            val bundle = Bundle().apply { putString(key, "$value") }
            // A null eventName throws here, after the bundle is built, and goes to the same catch.
            instance.logEvent(eventName!!, bundle)
        } catch (e: Exception) {
            // Only the message is logged, and it may be null.
            ErrorLogger.log(e.message)
        }
    }

    @JvmStatic
    fun trackEventMap(eventName: String?, hashMapTrackKeyValue: Map<String, *>) {
        try {
            val instance = FirebaseAnalytics.getInstance(currentActivity!!)
            val bundle = Bundle()
            // This walks the keys and looks each one up again. The parameter order follows the
            // map's own iteration order.
            for (str in hashMapTrackKeyValue.keys) {
                bundle.putString(str, hashMapTrackKeyValue[str].toString())
            }
            instance.logEvent(eventName!!, bundle)
        } catch (e: Exception) {
            ErrorLogger.log(e.message)
        }
    }


    // The names callers use for trackEvent and trackEventMap.
    @JvmStatic fun logEvent(eventName: String?, key: String?, value: Any?) = trackEvent(eventName, key, value)
    @JvmStatic fun track(eventName: String?, key: String?, value: Any?) = trackEvent(eventName, key, value)
    /**
     * setProperty logs an event through trackEvent. It does not call setUserProperty.
     */
    @JvmStatic fun setProperty(eventName: String?, key: String?, value: Any?) = trackEvent(eventName, key, value)
    @JvmStatic fun logEventWithParam(eventName: String?, key: String?, value: Any?) = trackEvent(eventName, key, value)
    @JvmStatic fun trackProperty(eventName: String?, key: String?, value: Any?) = trackEvent(eventName, key, value)
    @JvmStatic fun logEvent(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun track(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun trackEvent(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun sendEvent(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun trackWithParams(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun logEventWithParams(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun trackProperties(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun logEventMap(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun logEventWithProperties(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)
    @JvmStatic fun logEventParams(eventName: String?, params: Map<String, *>) = trackEventMap(eventName, params)

    /** FirebaseAnalytics sends its queue by itself, so there is nothing to push out here. */
    @JvmStatic
    fun flush(): Unit = Unit

    /** Clears the analytics data collected on this device, as at logout. */
    @JvmStatic
    fun reset() {
        try {
            // Like the tracking methods, this needs init to have run, or the failure is only
            // logged.
            FirebaseAnalytics.getInstance(currentActivity!!).resetAnalyticsData()
        } catch (e: Exception) {
            ErrorLogger.log(e.message)
        }
    }

    private fun setCurrentActivity(context: Context) {
        this.currentActivity = context as Activity
    }

    fun getPullToRefreshEvent(): String = this.pullToRefreshEvent

    @JvmStatic
    fun setUserProperties(propertyKey: Array<String>, propertyValue: Array<String>) {
        try {
            val instance = FirebaseAnalytics.getInstance(currentActivity!!)
            // Built from the first two pairs but never used further
            val jsonObject = JSONObject()
            // An empty array in either throws before the loop, so no property is set at all.
            jsonObject.put(propertyKey[0], propertyValue[0])
            // The size check guards only the second pair.
            if (propertyKey.size > 1 && propertyValue.size > 1) jsonObject.put(propertyKey[1], propertyValue[1])
            for (i in propertyKey.indices) {
                // Each call goes straight to Firebase, so the properties set before a failure are
                // kept.
                instance.setUserProperty(propertyKey[i], propertyValue[i])
            }
        } catch (e: Exception) {
            ErrorLogger.log(e.message)
        }
    }

    @JvmStatic
    fun setUserPropertyPairs(propertyKey: Array<String>, propertyValue: Array<String>) {
        try {
            val instance = FirebaseAnalytics.getInstance(currentActivity!!)
            // Built from the first two pairs but never used further
            val jsonObject = JSONObject()
            // Needs at least one entry in each array, or no property is set.
            jsonObject.put(propertyKey[0], propertyValue[0])
            if (propertyKey.size > 1 && propertyValue.size > 1) jsonObject.put(propertyKey[1], propertyValue[1])
            for (i in propertyKey.indices) {
                // The loop follows propertyKey's length, so a shorter propertyValue throws partway
                // through, after the earlier pairs are set.
                instance.setUserProperty(propertyKey[i], propertyValue[i])
            }
        } catch (e: Exception) {
            ErrorLogger.log(e.message)
        }
    }
}
