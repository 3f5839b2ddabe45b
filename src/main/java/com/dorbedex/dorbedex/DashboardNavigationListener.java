/*
 * Dialog callback bound to a HostActivity and a message. Confirming stores the message as
 * AppState's last message and hands off to HostActivity.onDialogConfirmed. Declining finishes the
 * activity and opens the native dashboard, and the other two callbacks do nothing.
 */
package com.dorbedex.dorbedex;

import android.content.Intent;

import app.model.Organization;

import app.util.UpdateDialogCallback;

public final class DashboardNavigationListener implements UpdateDialogCallback {
   final String message;
   final HostActivity activity;

   @Override
   public void onMessage(CharSequence input) {
   }

   @Override
   public void onResult(int status, String selectData, String selectDataUrl, Organization organization) {
   }

   @Override
   public void onPositive() {
      AppState appState = AppState.Companion.getInstance();
      if (appState != null) {
         appState.setLastMessage(this.message.toString());
      }

      HostActivity.onDialogConfirmed(this.activity);
   }

   @Override
   public void onNegative() {
      // finish only schedules the close, so the activity can still launch the dashboard straight
      // after.
      this.activity.finish();
      Intent intent = new Intent(this.activity, DashboardNativeActivity.class);
      this.activity.startActivity(intent);
   }

   DashboardNavigationListener(String message, HostActivity activity) {
      this.message = message;
      this.activity = activity;
   }
}
