/*
 * Permission callback whose one handler does nothing.
 */
package com.dorbedex.dorbedex;

import app.util.PermissionGrantCallback;

public final class NoOpCallback implements PermissionGrantCallback {
   NoOpCallback() {
   }

   @Override
   public void onNoOp() {
   }
}
