/*
 * Base class for activities that share one lifecycle. onCreate marks the window secure according
 * to the package-name check, inflates the subclass layout, then calls initViews and
 * onIntentReceived. onStart runs the subclass hook and may run the pass-lock check, and onResume
 * and onPause register and unregister the activity on the event bus around the subclass hooks.
 * wasPaused records that the activity went through onPause; it is cleared when an activity result
 * arrives and is passed to, then replaced by, ActivityUtils.checkAndLock in onStart. The progress
 * methods share the one LoadingDialog that showProgress creates.
 */
package com.dorbedex.dorbedex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.model.user.AuthUrls;
import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.util.ErrorLogger;

import app.account.SharedPreferenceData;

import kotlin.text.StringsKt;

import app.util.ActivityUtils;
import util.AppConfig;
import app.util.LoadingDialog;

import java.util.Iterator;

public abstract class BaseActivity extends AppCompatActivity implements AuthView, AuthUrls {
   public static final BaseActivity.Companion Companion = new BaseActivity.Companion();
   public static String TAG = "BaseActivity";
   private boolean wasPaused;
   private SharedPreferenceData preferences;
   private LoadingDialog progressDialog;

   protected abstract int getLayoutResId();

   protected abstract void onPauseActions();

   protected abstract void onResumeActions();

   protected abstract void onStartActions();

   public void initViews() {
   }

   public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
   }

   @Override
   public void showProgress() {
      this.progressDialog = LoadingDialog.showLoading(this);
   }

   @Override
   public void hideProgress() {
      try {
         if (!this.isFinishing()) {
            // progressDialog is assigned only in showProgress, so this method, showLoading and
            // setProgressDialogCancelable expect showProgress to have run first; only
            // IllegalArgumentException is caught.
            LoadingDialog dialog = this.progressDialog;
            dialog.dismiss();
         }
      } catch (IllegalArgumentException e) {
      }

   }

   @Override
   public void showLoading() {
      try {
         if (!this.isFinishing()) {
            LoadingDialog dialog = this.progressDialog;
            dialog.show();
         }
      } catch (IllegalArgumentException e) {
      }

   }

   public void setProgressDialogCancelable(boolean cancelable) {
      LoadingDialog dialog;
      if (cancelable) {
         dialog = this.progressDialog;
         dialog.setCanceledOnTouchOutside(true);
      } else {
         dialog = this.progressDialog;
         dialog.setCanceledOnTouchOutside(false);
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Clears the flag that onStart hands to checkAndLock. Each fragment's failure is logged, so
      // the remaining fragments still receive the result.
      this.wasPaused = false;
      Iterator<Fragment> fragments = this.getSupportFragmentManager().getFragments().iterator();

      while(fragments.hasNext()) {
         Fragment frag = fragments.next();

         try {
            frag.onActivityResult(requestCode, resultCode, data);
         } catch (Exception e) {
            ErrorLogger.logger.log(e);
         }
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      try {
         super.onCreate(savedInstanceState);
         boolean flag;
         // Trace: a package name without "staging" gets the secure flag. A name with "staging"
         // also gets it unless it contains "stage" as well, so both must appear, ignoring case,
         // for the flag to stay off.
         if (StringsKt.contains(this.getApplicationContext().getPackageName(), "staging", true)) {
            String packageName = this.getApplicationContext().getPackageName();
            if (!StringsKt.contains(packageName, "stage", true)) {
               flag = true;
            } else {
               flag = false;
            }
         } else {
            flag = true;
         }

         if (flag) {
            // FLAG_SECURE: blocks screenshots and screen recording
            this.getWindow().setFlags(8192, 8192);
         }

         // The layout is set first so initViews can find its views; preferences are created before
         // onIntentReceived, and onStart later passes them to the lock check.
         this.setContentView(this.getLayoutResId());
         this.initViews();
         this.preferences = new SharedPreferenceData();
         this.onIntentReceived(savedInstanceState, this.getIntent());
      } catch (Exception e) {
         ErrorLogger.logger.log(e);
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      this.onPauseActions();
      // Pairs with the register call in onResume, so the activity receives bus events only while
      // it is resumed.
      EventBusProvider.getBus().unregister(this);
      this.wasPaused = true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      HostActivity.idleTimer.setEnabled(false);
      this.onResumeActions();
      EventBusProvider.getBus().register(this);
   }

   @Override
   protected void onStart() {
      try {
         super.onStart();
         HostActivity.idleTimer.setEnabled(false);
         this.onStartActions();
         Boolean showPassLock = AppConfig.SHOW_PASS_LOCK;
         if (showPassLock) {
            if (!PassCodeActivity.Companion.isForeground()) {
               // Skipped while the passcode screen is already in front; the value returned becomes
               // the new wasPaused.
               this.wasPaused = ActivityUtils.checkAndLock(this, ActivityUtils.getTopActivityName(this), this.preferences, this.wasPaused);
            }
         }
      } catch (Exception e) {
         ErrorLogger.logger.log(e);
      }

   }

   public static final class Companion {
      private Companion() {
      }
   }
}
