/*
 * Holds process-wide app state in one lazily created AppState: user profile text and photo, a
 * string attribute map, a running counter, and a long set of boolean flags that screens set and
 * later read to coordinate flows such as log-in, card changes, refreshes and region switches.
 * Callers reach it through getSharedInstance() or Companion.getInstance(), and both create the
 * instance on first use. The static getInstance() only returns what is stored and is null until
 * then. Each accessor reads or writes a plain field with no listeners, so a reader sees a change
 * only when it asks for the value again.
 */
package com.dorbedex.dorbedex;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;

import app.organisation.OrganisationResponseEvent;

/**
 * Only the private constructor builds an AppState, so outside code gets the shared instance from
 * the Companion rather than creating its own.
 */
public final class AppState {
   /**
    * Lazy entry point; AppState.Companion.getInstance() is the call the other classes in this
    * document use.
    */
   public static final AppState.Companion Companion = new AppState.Companion();
   /**
    * Backing field for the shared instance; null until the first Companion.getInstance() call, and
    * replaceable through setInstance.
    */
   private static AppState instance;
   /**
    * Profile photo held in memory for as long as this instance is; null until setProfileImage
    * runs.
    */
   private Bitmap profileImage;
   private Uri imageUri;
   /**
    * The constructor sets it to an empty map; setAttributeMap can replace it with the caller's own
    * map or with null.
    */
   private HashMap<String, String> attributeMap;
   /**
    * Shared by setTitle and setLoginMode, so whichever of the two ran last decides what getTitle
    * returns.
    */
   private String title;
   private String displayName;
   /**
    * Written by both setExpirationInUserTz overloads; the String overload parses its argument
    * before storing it.
    */
   private boolean expirationInUserTz;
   private boolean hasCache;
   private boolean registered;
   private boolean darkMode;
   private boolean pinSet;
   private boolean biometricEnabled;
   private boolean newsSubscribed;
   private boolean promoEnabled;
   private boolean verified;
   private boolean hasPhoto;
   private boolean cameraEnabled;
   private boolean galleryEnabled;
   private boolean tutorialShown;
   private boolean termsAccepted;
   private boolean autoLogin;
   private boolean pushEnabled;
   private boolean emailVerified;
   private boolean phoneVerified;
   private boolean smsEnabled;
   private boolean dataSaver;
   private boolean syncEnabled;
   private boolean offlineMode;
   private boolean paymentEnabled;
   private boolean dashboardLoaded;
   private boolean locationEnabled;
   private boolean passcodeRequired;
   private boolean shareEnabled;
   private boolean animationsEnabled;
   private String redirectUrl;
   private String lastMessage;
   private boolean bannerVisible;
   private String regionCode;
   /**
    * Starts at 0 and is changed only by incrementCounter and decrementCounter; nothing keeps it
    * non-negative.
    */
   private int counter;
   private boolean chatEnabled;
   private boolean reminderEnabled;
   private boolean pinPromptShown;
   private boolean syncing;
   private boolean exitRequested;
   private boolean restartRequired;
   private boolean notifyOnChange;
   private boolean maintenanceMode;
   private OrganisationResponseEvent pendingRequest;
   private boolean notificationsEnabled;
   private boolean photoUploadPending;
   private boolean photoUploadInProgress;
   private boolean cardAdded;
   private boolean cardUpdated;
   private boolean cardDeleted;
   private boolean returnPending;
   private boolean toolbarRefreshNeeded;
   private boolean regionChanged;
   private boolean regionLoggedOut;
   private boolean cardDetailRequested;
   private boolean instituteListEnabled;
   private boolean refreshBlocked;
   private boolean repeatAnimation;
   private boolean accountInfoReadOnly;
   private boolean addingSignature;
   private boolean cacheCleared;
   private boolean cardFlowInProgress;
   private boolean initializeRequired;
   private boolean inviteFlowStarted;
   private boolean openedFromInvite;
   private boolean loginRequired;
   private boolean requestPending;
   private boolean pinChangeInProgress;
   private boolean refreshNeeded;
   private boolean refreshDashboard;
   private boolean refreshCards;
   private boolean refreshWallet;
   private boolean registrationActive;
   private boolean sessionCheckRunning;
   private boolean userLoggedIn;
   /**
    * currentCardId, signatureCardId, flow and screenTitle are not set by the constructor, so they
    * stay null until their setters run, unlike the strings the constructor sets to empty.
    */
   private String currentCardId;
   private String signatureCardId;
   private String flow;
   private String screenTitle;
   private boolean finishLoginScreen;
   private boolean loginScreenOpen;
   private boolean accountReminderEnabled;
   private boolean loginInProgress;

   /**
    * Delegates to the Companion, so the first call creates the instance instead of returning null
    * as the static getInstance() would.
    */
   public static final AppState getSharedInstance() {
      return Companion.getInstance();
   }

   /**
    * Returns the live map, not a copy, so a caller's put or remove changes the state every other
    * reader sees.
    */
   public final HashMap<String, String> getAttributeMap() {
      return this.attributeMap;
   }

   /**
    * Stores the given reference as is: later changes the caller makes to that map show through
    * getAttributeMap, and passing null makes getAttributeMap return null.
    */
   public final void setAttributeMap(HashMap<String, String> mHashMap) {
      this.attributeMap = mHashMap;
   }

   /**
    * Returns whatever setTitle or setLoginMode stored last; an empty string before either runs.
    */
   public final String getTitle() {
      return this.title;
   }

   public final void setTitle(String title) {
      this.title = title;
   }

   /**
    * An empty string from the constructor until setDisplayName stores something else, which may be
    * null.
    */
   public final String getDisplayName() {
      return this.displayName;
   }

   public final void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   /**
    * False by default; both setter overloads write this field.
    */
   public final boolean isExpirationInUserTz() {
      return this.expirationInUserTz;
   }

   public final void setExpirationInUserTz(boolean expirationInUserTz) {
      this.expirationInUserTz = expirationInUserTz;
   }

   public final boolean isRegistered() {
      return this.registered;
   }

   public final void setRegistered(boolean registered) {
      this.registered = registered;
   }

   public final boolean isDarkMode() {
      return this.darkMode;
   }

   public final void setDarkMode(boolean darkMode) {
      this.darkMode = darkMode;
   }

   public final boolean isPinSet() {
      return this.pinSet;
   }

   public final void setPinSet(boolean pinSet) {
      this.pinSet = pinSet;
   }

   public final boolean isBiometricEnabled() {
      return this.biometricEnabled;
   }

   public final void setBiometricEnabled(boolean biometricEnabled) {
      this.biometricEnabled = biometricEnabled;
   }

   public final boolean isNewsSubscribed() {
      return this.newsSubscribed;
   }

   public final void setNewsSubscribed(boolean newsSubscribed) {
      this.newsSubscribed = newsSubscribed;
   }

   public final boolean isPromoEnabled() {
      return this.promoEnabled;
   }

   public final void setPromoEnabled(boolean promoEnabled) {
      this.promoEnabled = promoEnabled;
   }

   public final boolean isVerified() {
      return this.verified;
   }

   public final void setVerified(boolean verified) {
      this.verified = verified;
   }

   /**
    * Named without the usual is prefix; its setter, setHasPhoto, sits further down beside the
    * profile image accessors.
    */
   public final boolean hasPhoto() {
      return this.hasPhoto;
   }

   public final boolean isCameraEnabled() {
      return this.cameraEnabled;
   }

   public final void setCameraEnabled(boolean cameraEnabled) {
      this.cameraEnabled = cameraEnabled;
   }

   public final boolean isGalleryEnabled() {
      return this.galleryEnabled;
   }

   public final void setGalleryEnabled(boolean galleryEnabled) {
      this.galleryEnabled = galleryEnabled;
   }

   public final boolean isTermsAccepted() {
      return this.termsAccepted;
   }

   public final void setTermsAccepted(boolean termsAccepted) {
      this.termsAccepted = termsAccepted;
   }

   public final boolean isAutoLogin() {
      return this.autoLogin;
   }

   public final void setAutoLogin(boolean autoLogin) {
      this.autoLogin = autoLogin;
   }

   public final void setTutorialShown(boolean tutorialShown) {
      this.tutorialShown = tutorialShown;
   }

   public final boolean isEmailVerified() {
      return this.emailVerified;
   }

   public final void setEmailVerified(boolean emailVerified) {
      this.emailVerified = emailVerified;
   }

   public final boolean isPhoneVerified() {
      return this.phoneVerified;
   }

   public final void setPhoneVerified(boolean phoneVerified) {
      this.phoneVerified = phoneVerified;
   }

   public final boolean isSmsEnabled() {
      return this.smsEnabled;
   }

   public final void setSmsEnabled(boolean smsEnabled) {
      this.smsEnabled = smsEnabled;
   }

   public final boolean isDataSaver() {
      return this.dataSaver;
   }

   public final void setDataSaver(boolean dataSaver) {
      this.dataSaver = dataSaver;
   }

   public final boolean isSyncEnabled() {
      return this.syncEnabled;
   }

   public final void setSyncEnabled(boolean syncEnabled) {
      this.syncEnabled = syncEnabled;
   }

   public final boolean isOfflineMode() {
      return this.offlineMode;
   }

   public final void setOfflineMode(boolean offlineMode) {
      this.offlineMode = offlineMode;
   }

   public final boolean isPaymentEnabled() {
      return this.paymentEnabled;
   }

   public final void setPaymentEnabled(boolean paymentEnabled) {
      this.paymentEnabled = paymentEnabled;
   }

   public final boolean isDashboardLoaded() {
      return this.dashboardLoaded;
   }

   public final void setDashboardLoaded(boolean dashboardLoaded) {
      this.dashboardLoaded = dashboardLoaded;
   }

   public final boolean isLocationEnabled() {
      return this.locationEnabled;
   }

   public final void setLocationEnabled(boolean locationEnabled) {
      this.locationEnabled = locationEnabled;
   }

   public final boolean isPasscodeRequired() {
      return this.passcodeRequired;
   }

   public final void setPasscodeRequired(boolean passcodeRequired) {
      this.passcodeRequired = passcodeRequired;
   }

   public final boolean isShareEnabled() {
      return this.shareEnabled;
   }

   public final void setShareEnabled(boolean shareEnabled) {
      this.shareEnabled = shareEnabled;
   }

   public final boolean isAnimationsEnabled() {
      return this.animationsEnabled;
   }

   public final void setAnimationsEnabled(boolean animationsEnabled) {
      this.animationsEnabled = animationsEnabled;
   }

   public final void setRedirectUrl(String redirectUrl) {
      this.redirectUrl = redirectUrl;
   }

   /**
    * An empty string until set; DashboardNavigationListener.onPositive stores its dialog message
    * here.
    */
   public final String getLastMessage() {
      return this.lastMessage;
   }

   public final void setLastMessage(String lastMessage) {
      this.lastMessage = lastMessage;
   }

   public final boolean isBannerVisible() {
      return this.bannerVisible;
   }

   public final void setBannerVisible(boolean bannerVisible) {
      this.bannerVisible = bannerVisible;
   }

   public final void setRegionCode(String regionCode) {
      this.regionCode = regionCode;
   }

   /**
    * Net count of increments minus decrements from 0; for example, two increments and three
    * decrements give -1.
    */
   public final int getCounter() {
      return this.counter;
   }

   /**
    * A plain ++ with no bound; at Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
    */
   public final void incrementCounter() {
      ++this.counter;
   }

   /**
    * No lower bound: calling it when the counter is 0 leaves -1.
    */
   public final void decrementCounter() {
      --this.counter;
   }

   public final boolean isChatEnabled() {
      return this.chatEnabled;
   }

   public final void setChatEnabled(boolean chatEnabled) {
      this.chatEnabled = chatEnabled;
   }

   public final boolean isReminderEnabled() {
      return this.reminderEnabled;
   }

   public final void setReminderEnabled(boolean reminderEnabled) {
      this.reminderEnabled = reminderEnabled;
   }

   public final boolean isPinPromptShown() {
      return this.pinPromptShown;
   }

   public final void setPinPromptShown(boolean pinPromptShown) {
      this.pinPromptShown = pinPromptShown;
   }

   public final boolean isSyncing() {
      return this.syncing;
   }

   public final void setSyncing(boolean syncing) {
      this.syncing = syncing;
   }

   public final boolean isExitRequested() {
      return this.exitRequested;
   }

   public final void setExitRequested(boolean exitRequested) {
      this.exitRequested = exitRequested;
   }

   public final boolean isRestartRequired() {
      return this.restartRequired;
   }

   public final void setRestartRequired(boolean restartRequired) {
      this.restartRequired = restartRequired;
   }

   public final boolean isNotifyOnChange() {
      return this.notifyOnChange;
   }

   public final void setNotifyOnChange(boolean notifyOnChange) {
      this.notifyOnChange = notifyOnChange;
   }

   public final boolean isMaintenanceMode() {
      return this.maintenanceMode;
   }

   public final void setMaintenanceMode(boolean maintenanceMode) {
      this.maintenanceMode = maintenanceMode;
   }

   public final boolean isNotificationsEnabled() {
      return this.notificationsEnabled;
   }

   public final void setNotificationsEnabled(boolean notificationsEnabled) {
      this.notificationsEnabled = notificationsEnabled;
   }

   /**
    * Null until setProfileImage runs; the hasPhoto flag is separate and is not changed by setting
    * the image.
    */
   public final Bitmap getProfileImage() {
      return this.profileImage;
   }

   public final void setProfileImage(Bitmap profileImage) {
      this.profileImage = profileImage;
   }

   public final void setHasPhoto(boolean hasPhoto) {
      this.hasPhoto = hasPhoto;
   }

   /**
    * Null until setImageUri runs; it is independent of profileImage and hasPhoto, and setting one
    * does not change the others.
    */
   public final Uri getImageUri() {
      return this.imageUri;
   }

   public final void setImageUri(Uri imageUri) {
      this.imageUri = imageUri;
   }

   public final boolean isPhotoUploadPending() { return this.photoUploadPending; }
   public final void setPhotoUploadPending(boolean photoUploadPending) { this.photoUploadPending = photoUploadPending; }
   public final void setPhotoUploadInProgress(boolean photoUploadInProgress) { this.photoUploadInProgress = photoUploadInProgress; }
   public final boolean isCardAdded() { return this.cardAdded; }
   public final void setCardAdded(boolean cardAdded) { this.cardAdded = cardAdded; }
   public final void setCardUpdated(boolean cardUpdated) { this.cardUpdated = cardUpdated; }
   public final boolean isCardDeleted() { return this.cardDeleted; }
   public final void setCardDeleted(boolean cardDeleted) { this.cardDeleted = cardDeleted; }
   public final boolean isReturnPending() { return this.returnPending; }
   public final void setReturnPending(boolean returnPending) { this.returnPending = returnPending; }
   public final boolean isToolbarRefreshNeeded() { return this.toolbarRefreshNeeded; }
   public final void setToolbarRefreshNeeded(boolean toolbarRefreshNeeded) { this.toolbarRefreshNeeded = toolbarRefreshNeeded; }
   public final boolean isRegionChanged() { return this.regionChanged; }
   public final void setRegionChanged(boolean regionChanged) { this.regionChanged = regionChanged; }
   public final void setRegionLoggedOut(boolean regionLoggedOut) { this.regionLoggedOut = regionLoggedOut; }
   public final boolean isCardDetailRequested() { return this.cardDetailRequested; }
   public final boolean isInstituteListEnabled() { return this.instituteListEnabled; }
   public final boolean isRefreshBlocked() { return this.refreshBlocked; }
   public final boolean isRepeatAnimation() { return this.repeatAnimation; }
   public final void setAccountInfoReadOnly(boolean accountInfoReadOnly) { this.accountInfoReadOnly = accountInfoReadOnly; }
   public final void setAddingSignature(boolean addingSignature) { this.addingSignature = addingSignature; }
   public final void setCacheCleared(boolean cacheCleared) { this.cacheCleared = cacheCleared; }
   public final void setCardFlowInProgress(boolean cardFlowInProgress) { this.cardFlowInProgress = cardFlowInProgress; }
   public final void setInitializeRequired(boolean initializeRequired) { this.initializeRequired = initializeRequired; }
   public final void setInviteFlowStarted(boolean inviteFlowStarted) { this.inviteFlowStarted = inviteFlowStarted; }
   public final void setOpenedFromInvite(boolean openedFromInvite) { this.openedFromInvite = openedFromInvite; }
   public final void setLoginRequired(boolean loginRequired) { this.loginRequired = loginRequired; }
   public final void setPendingRequest(boolean requestPending) { this.requestPending = requestPending; }
   public final void setPinChangeInProgress(boolean pinChangeInProgress) { this.pinChangeInProgress = pinChangeInProgress; }
   public final void setRefreshNeeded(boolean refreshNeeded) { this.refreshNeeded = refreshNeeded; }
   public final void setRefreshDashboard(boolean refreshDashboard) { this.refreshDashboard = refreshDashboard; }
   public final void setRefreshCards(boolean refreshCards) { this.refreshCards = refreshCards; }
   public final void setRefreshWallet(boolean refreshWallet) { this.refreshWallet = refreshWallet; }
   public final void setRegistrationActive(boolean registrationActive) { this.registrationActive = registrationActive; }
   public final void setSessionCheckRunning(boolean sessionCheckRunning) { this.sessionCheckRunning = sessionCheckRunning; }
   public final void setUserLoggedIn(boolean userLoggedIn) { this.userLoggedIn = userLoggedIn; }
   public final void setCurrentCardId(String currentCardId) { this.currentCardId = currentCardId; }
   public final void setSignatureCardId(String signatureCardId) { this.signatureCardId = signatureCardId; }
   public final void setFlow(String flow) { this.flow = flow; }
   /** The phone log-in's flow ("restore"): the code screen reads it as the title to resend by flow. */
   public final void setLoginMode(String loginMode) { this.title = loginMode; }
   /**
    * Separate from title: setTitle and setLoginMode do not affect what getScreenTitle returns,
    * which stays null until this setter runs.
    */
   public final void setScreenTitle(String screenTitle) { this.screenTitle = screenTitle; }
   public final String getScreenTitle() { return this.screenTitle; }
   /**
    * Reads the same instituteListEnabled field as isInstituteListEnabled, so the two always agree.
    */
   public final boolean isFromInstituteList() { return this.instituteListEnabled; }
   public final boolean isFinishLoginScreen() { return this.finishLoginScreen; }
   public final void setFinishLoginScreen(boolean finishLoginScreen) { this.finishLoginScreen = finishLoginScreen; }
   public final void setLoginScreenOpen(boolean loginScreenOpen) { this.loginScreenOpen = loginScreenOpen; }
   /**
    * Reads the same field as isChatEnabled; both names return identical values.
    */
   public final boolean getChatEnabled() { return this.chatEnabled; }
   public final boolean isAccountReminderEnabled() { return this.accountReminderEnabled; }
   public final void setAccountReminderEnabled(boolean accountReminderEnabled) { this.accountReminderEnabled = accountReminderEnabled; }
   public final void setLoginInProgress(boolean loginInProgress) { this.loginInProgress = loginInProgress; }
   /** The card's "expiration-user-tz" value: "true" shows its dates in the device's time zone. */
   public final void setExpirationInUserTz(String expirationUserTz) { setExpirationInUserTz(Boolean.parseBoolean(expirationUserTz)); }

   /**
    * Gives the map and the title, displayName, redirectUrl, lastMessage and regionCode strings
    * empty values, so a fresh instance returns "" rather than null from their getters. Booleans
    * start false and the counter starts at 0 by Java defaults.
    */
   private AppState() {
      this.attributeMap = new HashMap<>();
      this.title = "";
      this.displayName = "";
      this.redirectUrl = "";
      this.lastMessage = "";
      this.regionCode = "";
      // An explicit null, the same value the field would hold by default.
      this.pendingRequest = null;
   }

   /**
    * Raw read of the static field with no creation; null before the first Companion.getInstance()
    * or after setInstance(null).
    */
   public static final AppState getInstance() {
      return instance;
   }

   /**
    * Replaces the shared instance outright, so later getInstance calls return the new object.
    * Passing null makes the next Companion call build a fresh instance with all defaults.
    */
   public static final void setInstance(AppState appState) {
      instance = appState;
   }

   /**
    * Static holder whose getInstance is the lazy accessor; its private constructor leaves the
    * Companion field as its only instance.
    */
   public static final class Companion {
      private Companion() {
      }

      // Lazily creates the shared instance on first access
      public final AppState getInstance() {
         // Creation happens only while the field is null, so repeated calls return the same object
         // until setInstance changes it.
         if (AppState.getInstance() == null) {
            AppState.setInstance(new AppState());
         }

         // Re-reads the field rather than keeping the new object, so the result is whatever the
         // field holds after the check.
         return AppState.getInstance();
      }
   }
   /**
    * getTermsAccepted, getAutoLogin and getCameraEnabled are second names for isTermsAccepted,
    * isAutoLogin and isCameraEnabled and read the same fields.
    */
   public final boolean getTermsAccepted() { return this.termsAccepted; }
   public final boolean getAutoLogin() { return this.autoLogin; }
   public final boolean getCameraEnabled() { return this.cameraEnabled; }
}
