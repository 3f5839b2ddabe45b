/*
 * Receives the result of loading the ID-card photo and writes it into the RemoteViews that
 * WidgetsService filled. On success it also pushes the service's ID-card views to the widget
 * again.
 */
package com.obrora;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import app.image.ImageLoader;

import io.id123.unionid.R;

import app.util.AppUtils;

public final class ImageLoadCallback implements ImageLoader.ImageLoadListener {
   final RemoteViews views;
   final WidgetsService service;

   ImageLoadCallback(RemoteViews  views, WidgetsService service) {
      super();
      this.views = views;
      this.service = service;
   }

   @Override
   public void onLoadFailed() {
      try {
         // A failed load only swaps in the placeholder frame on the local views and pushes
         // nothing. Any exception from setting it is swallowed.
         views.setImageViewResource(R.id.image_card_photo, R.drawable.ph_square_frame);
      } catch (Exception e) {
      }

   }
   @Override
   public void onLoadSucceeded(Bitmap bitmap) {
      views.setImageViewBitmap(R.id.image_card_photo, null);
      Bitmap smallIcon = AppUtils.resizeBitmapTo400(bitmap);
      views.setImageViewBitmap(R.id.image_card_photo, smallIcon);
      // views is the object populateViews received, which onStartCommand passes as idCardViews.
      // Pushing getIdCardViews(service) therefore sends the new photo.
      WidgetsService.Companion.updateIdCardWidget(WidgetsService.companion, service, WidgetsService.getIdCardViews(service));

   }
}
