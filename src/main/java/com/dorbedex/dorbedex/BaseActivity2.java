package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.account.Card;
import app.account.SharedPreferenceData;
import app.idcard.LoadingView;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;
import app.util.ActivityUtils;
import app.util.LocaleHelper;
import util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the dashboard activity: the dashboard callbacks it answers, and the process-wide lock
 * and screen state that screens set through the static members.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements AuthView, LoadingView {
   /** The pass-code lock; cleared once the user unlocks. */
   public static final LockState lockState = new LockState();
   public static final CacheManager cacheManager = new CacheManager();
   private static String currentActivity;

   public static void setCurrentActivity(String activityName) {
      currentActivity = activityName;
   }

   /** Set when the screen goes to the background, so that returning to it runs the pass-lock check. */
   private boolean wasPaused;

   /** The screen's @Subscribe methods hear bus events while it is resumed. */
   @Override
   protected void onResume() {
      super.onResume();
      EventBusProvider.getBus().register(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      EventBusProvider.getBus().unregister(this);
      wasPaused = true;
   }

   /** As in BaseActivity: back from the background while the app is locked, the pass-code screen opens (once). */
   @Override
   protected void onStart() {
      super.onStart();
      if (AppConfig.SHOW_PASS_LOCK && !PassCodeActivity.Companion.isForeground()) {
         wasPaused = ActivityUtils.checkAndLock(this, ActivityUtils.getTopActivityName(this), new SharedPreferenceData(), wasPaused);
      }
   }

   /** As on the app's other screens: the language chosen in the settings (the saved locale). */
   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getSavedLocale(base)));
   }

   /** As in BaseActivity: the screens shown here start activities for their own results, so each result reaches every fragment. */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      wasPaused = false;
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
         fragment.onActivityResult(requestCode, resultCode, data);
      }
   }

   public abstract void configureToolbar();

   public abstract void resetController();

   public abstract void openProfileScreen();

   public abstract void loadUserPhoto();

   public abstract void loadDashboardData(boolean fromRefresh);

   public abstract void refreshCards();

   public abstract void handleToken(boolean id, String token, boolean deepLink);

   public abstract void onRegionSwitchSelected();

   public abstract void onProfileUpdated();

   public abstract void onLoginSuccess();

   public abstract void onCardsLoaded(SharedPreferenceData sharedPreferenceData, ArrayList<Card> cardArrayList);

   public static final class LockState {
      private boolean locked;

      public boolean isLocked() {
         return locked;
      }

      public void setLocked(boolean locked) {
         this.locked = locked;
      }
   }

   /** Values kept for the running session; clearAll drops them. */
   public static final class CacheManager {
      private final HashMap<String, Object> values = new HashMap<>();

      public void clearAll() {
         values.clear();
      }
   }

   public static final class Companion {
      private static boolean active;
      private static boolean pushNotificationReceived;

      private Companion() {
      }

      public static void setActive(boolean isActive) {
         active = isActive;
      }

      public static void setPushNotificationReceived(boolean received) {
         pushNotificationReceived = received;
      }
   }
}
