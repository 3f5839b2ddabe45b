/*
 * Builds the home-screen ID-card widget from values in SharedPreferenceData and pushes it through
 * AppWidgetManager. Each onStartCommand inflates two fresh RemoteViews and fills only the ID-card
 * one in populateViews. Companion then sends the ID-card views to WidgetIdCardProvider and the
 * other, untouched layout to DeviceRegistrar. populateViews sets the visibility of the card,
 * expiry message and add-card button from stored flags, formats the text fields and renders a
 * barcode or QR code. It also starts a photo load whose ImageLoadCallback writes into the same
 * views and pushes them again.
 */
package com.obrora;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import app.barcode.BarcodeGenerator;

import app.database.IdeeDatabaseHelper;

import device.DeviceRegistrar;

import app.image.ImageLoader;

import io.id123.unionid.R;

import app.util.ErrorLogger;

import app.account.SharedPreferenceData;

import app.util.AppUtils;
import app.util.DateUtils;

public final class WidgetsService extends Service {
    /**
     * Single Companion instance; the static helpers take it as their first argument and call its
     * private methods on it.
     */
    public static final WidgetsService.Companion companion = new WidgetsService.Companion();
    private SharedPreferenceData sharedPreferenceData;
    /**
     * Replaced with a fresh layout on every onStartCommand. ImageLoadCallback reads it through
     * getIdCardViews when it pushes the photo update.
     */
    private RemoteViews idCardViews;
    private RemoteViews identityCardViews;

    /**
     * Returns the views built by the last onStartCommand, or null if the service has not been
     * started yet.
     */
    public static final RemoteViews getIdCardViews(WidgetsService service) {
        return service.idCardViews;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through start
        // requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be assigned before populateViews, which reads this field as well as its parameter.
        this.sharedPreferenceData = new SharedPreferenceData();
        IdeeDatabaseHelper.getInstance((Context)this);
        // Pushed as inflated: nothing in this class sets any view in this layout.
        identityCardViews = new RemoteViews(this.getPackageName(), R.layout.widgets_identity_card);
        idCardViews = new RemoteViews(this.getPackageName(), R.layout.widget_id_card_layout);
        // Filling the views before the push below means the first update already carries the
        // stored text and codes. The photo follows later through the callback.
        this.populateViews(idCardViews, sharedPreferenceData);
        WidgetsService.Companion.updateDefaultWidget(companion, this, identityCardViews);
        WidgetsService.Companion.updateIdCardWidget(companion, this, idCardViews);
        // If the process is killed after this returns, the system restarts the service and
        // redelivers the last intent, which rebuilds the widget.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Called from onStartCommand with the sharedPreferenceData field, so the field and the
     * parameter are the same object. Each getString call reads the store again.
     */
    private void populateViews(RemoteViews remoteViews, SharedPreferenceData mSharedPreferenceData) {
        CharSequence paramSharedPreferenceData;
        // length() is called on the result directly, so getString must return non-null for this
        // key. A non-empty value without the NO_CARD flag selects the card state; otherwise the
        // add-card state is shown.
        paramSharedPreferenceData = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
        if (paramSharedPreferenceData.length() > 0 && !sharedPreferenceData.getBoolean(this, "ID_CARD_WIDGETS_NO_CARD")) {
            // With ID_CARD_DEACTIVATED false and a stored expiry message, the message replaces the
            // card info and barcode area. With an empty message, these four views keep the
            // layout's own visibility.
            if (!sharedPreferenceData.getBoolean(this, "ID_CARD_DEACTIVATED")) {
                if (!AppUtils.isNullOrEmpty(sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED"))){
                    remoteViews.setTextViewText(R.id.text_expired, sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED"));
                    remoteViews.setViewVisibility(R.id.text_expired, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.id_card_info, View.GONE);
                    remoteViews.setViewVisibility(R.id.relative_place_holder, View.GONE);
                    remoteViews.setViewVisibility(R.id.text_gray_line, View.VISIBLE);
                }
            } else {
                remoteViews.setViewVisibility(R.id.text_expired, View.GONE);
                remoteViews.setViewVisibility(R.id.id_card_info, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.relative_place_holder, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.text_gray_line, View.VISIBLE);
            }
            // Both card cases end here: the add-card-info container is shown and the add button
            // hidden.
            remoteViews.setViewVisibility(R.id.linear_add_card_info, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.add_card_button, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.text_expired, View.GONE);
            remoteViews.setViewVisibility(R.id.id_card_info, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.relative_place_holder, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.text_gray_line, View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the container's space in the layout while the add
            // button is shown.
            remoteViews.setViewVisibility(R.id.linear_add_card_info, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.add_card_button, View.VISIBLE);
        }
        remoteViews.setTextViewText(R.id.text_institute_name, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_INSTITUTE_NAME"));
        // Rules for text_name: with type "date" and a valid ISO date-time, the value is formatted
        // with PRIMARY_1_DATE_FORMAT. The literal "null" in any case becomes empty text, and
        // anything else is shown as stored. For example, "NULL" gives "" and "Grade 10" stays
        // "Grade 10".
        paramSharedPreferenceData = mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1");
        if (paramSharedPreferenceData.length() != 0) {
            if ("date".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1_TYPE"))) {
                if (new DateUtils().isValidIsoDateTime(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"))) {
                    try {
                        remoteViews.setTextViewText(R.id.text_name, (new DateUtils()).formatIsoDate(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"), mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT")));
                    } catch (Exception e) {
                        // If formatting throws, the error is logged and text_name keeps the
                        // layout's text.
                        ErrorLogger.companion.logError(e);
                    }
                } else if ("null".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"))) {
                    remoteViews.setTextViewText(R.id.text_name, "");
                } else {
                    remoteViews.setTextViewText(R.id.text_name, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"));
                }
            } else if ("null".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"))) {
                remoteViews.setTextViewText(R.id.text_name, "");
            } else {
                remoteViews.setTextViewText(R.id.text_name, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"));
            }
        } else if ("null".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"))) {
            remoteViews.setTextViewText(R.id.text_name, "");
        } else {
            remoteViews.setTextViewText(R.id.text_name, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_PRIMARY_1"));
        }
        paramSharedPreferenceData = mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL");
        // Here "null" is compared case-sensitively, unlike the other fields: a stored "Null" would
        // be shown as the label.
        if (paramSharedPreferenceData.length() == 0 || mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL") == null || "null".equals(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL"))) {
            remoteViews.setTextViewText(R.id.sec_id_label, "");
        } else {
            remoteViews.setTextViewText(R.id.sec_id_label, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_SEC_ID_LABEL"));
        }

        // Same rules as the primary field, using SEC_ID_TYPE and SEC_ID_DATE_FORMAT, but a "null"
        // value is shown as "--" instead of empty.
        paramSharedPreferenceData = mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID");
        if (paramSharedPreferenceData.length() != 0) {
            if ("date".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_SEC_ID_TYPE"))) {
                if (new DateUtils().isValidIsoDateTime(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"))) {
                    try {
                        remoteViews.setTextViewText(R.id.sec_id_value, (new DateUtils()).formatIsoDate(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"), mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT")));
                    } catch (Exception e) {
                        ErrorLogger.companion.logError(e);
                    }
                } else if ("null".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"))) {
                    remoteViews.setTextViewText(R.id.sec_id_value, "--");
                } else {
                    remoteViews.setTextViewText(R.id.sec_id_value, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"));
                }
            } else if ("null".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"))) {
                remoteViews.setTextViewText(R.id.sec_id_value, "--");
            } else {
                remoteViews.setTextViewText(R.id.sec_id_value, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"));
            }
        } else if ("null".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"))) {
            remoteViews.setTextViewText(R.id.sec_id_value, "--");
        } else {
            remoteViews.setTextViewText(R.id.sec_id_value, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_SEC_ID"));
        }

        paramSharedPreferenceData = mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_NAME");
        // An empty card name leaves text_card_name with the layout's own text.
        if (paramSharedPreferenceData.length() != 0) {
            remoteViews.setTextViewText(R.id.text_card_name, mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_NAME"));
        }

        // Codes are drawn only when ID_CARD_DEACTIVATED is true. Otherwise both code images are
        // hidden, and relative_place_holder keeps the visibility chosen above.
        if (sharedPreferenceData.getBoolean(this, "ID_CARD_DEACTIVATED")) {
            paramSharedPreferenceData = mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE");
            // An empty stored barcode skips rendering, leaving all three image views as the layout
            // defines them.
            if (paramSharedPreferenceData.length() != 0) {
                // Runs after the visibility block above, so ID_CARD_SHOW_BAR_CODE_ALLOW overrides
                // the relative_place_holder visibility set there.
                if(mSharedPreferenceData.getBoolean(this,"ID_CARD_SHOW_BAR_CODE_ALLOW"))
                    remoteViews.setViewVisibility(R.id.relative_place_holder, View.VISIBLE);
                else
                    remoteViews.setViewVisibility(R.id.relative_place_holder, View.GONE);
                // Type dispatch, case-insensitive: "qrcode" and "aztec" go to widget_qr_code in
                // the else branch below. "code128", "code39" and "pdf417" go to widget_bar_code.
                // Any other type, including empty, shows the placeholder drawable.
                if (!"qrcode".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")) && !"aztec".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"))) {
                    if (!"code128".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")) && !"code39".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")) && !"pdf417".equalsIgnoreCase(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE"))) {
                        remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_place_holder, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.widget_place_holder, R.drawable.ph_barcode_and_qrcode);
                    } else {
                        // Encodes ID_CARD_WIDGETS_BARCODE_ID in the format returned by fromName
                        // for the stored type. If that yields null, the bitmap from
                        // AppUtils.decodeBase64Bitmap of ID_CARD_WIDGETS_BARCODE is used instead.
                        Bitmap smallIcon = BarcodeGenerator.generate$default(new BarcodeGenerator(), mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_ID"), (new BarcodeGenerator()).fromName(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")), null, 4, null);
                        if (smallIcon == null) {
                            Bitmap decodedImage = AppUtils.decodeBase64Bitmap(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE"));
                            smallIcon = decodedImage;
                        }

                        // Only the linear-code view is made visible and given the bitmap; the QR
                        // view and placeholder are hidden.
                        if (smallIcon != null) {
                            remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_place_holder, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_bar_code, View.VISIBLE);
                            remoteViews.setImageViewBitmap(R.id.widget_bar_code, smallIcon);
                        } else {
                            // Neither generation nor decoding produced a bitmap, so all three code
                            // views are hidden.
                            remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                            remoteViews.setViewVisibility(R.id.widget_place_holder, View.GONE);
                            remoteViews.setImageViewResource(R.id.widget_place_holder, R.drawable.ph_barcode_and_qrcode);
                        }
                    }
                } else {
                    // Same generate-then-decode fallback as the linear branch, but the result goes
                    // to widget_qr_code.
                    Bitmap smallIcon = BarcodeGenerator.generate$default(new BarcodeGenerator(), mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_ID"), (new BarcodeGenerator()).fromName(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")), null, 4, null);
                    if (smallIcon == null) {
                        Bitmap decodedImage = AppUtils.decodeBase64Bitmap(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_BARCODE"));
                        smallIcon = decodedImage;
                    }

                    if (smallIcon != null) {
                        remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_place_holder, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_qr_code, View.VISIBLE);
                        remoteViews.setImageViewBitmap(R.id.widget_qr_code, smallIcon);
                    } else {
                        remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_place_holder, View.GONE);
                        remoteViews.setImageViewResource(R.id.widget_place_holder, R.drawable.ph_barcode_and_qrcode);
                    }
                }
            }
        } else {
            // Hides both code images whenever ID_CARD_DEACTIVATED is false.
            remoteViews.setViewVisibility(R.id.widget_bar_code, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_qr_code, View.GONE);
        }

        boolean photoUrlEmpty;
        // photoUrlEmpty is true only when the stored URL has length 0.
        paramSharedPreferenceData = mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_URL_PHOTO");
        if (paramSharedPreferenceData.length() != 0) {
            photoUrlEmpty = false;
        } else {
            photoUrlEmpty = true;
        }

        if (!photoUrlEmpty) {
            remoteViews.setImageViewBitmap(R.id.image_card_photo, null);
            // The callback gets these same views and this service. On success it sets the photo
            // and pushes idCardViews again; on failure it sets the placeholder frame.
            ImageLoader.getInstance().loadImage(mSharedPreferenceData.getString(this, "ID_CARD_WIDGETS_URL_PHOTO"), new ImageLoadCallback(remoteViews, this));
        } else {
            // No URL: the square frame placeholder is shown and no load is started.
            remoteViews.setImageViewResource(R.id.image_card_photo, R.drawable.ph_square_frame);
        }
        // Tap handling for linear_add_card_info is attached by AppUtils.setWidgetClickToDashboard.
        AppUtils.setWidgetClickToDashboard(this, remoteViews, R.id.linear_add_card_info);

    }


    /**
     * Holds the push helpers. The public static entry points take the instance explicitly and
     * forward to its private methods.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Forwards to updateIdCardProvider on the given instance.
         */
        public static final void updateIdCardWidget(Companion companion, Context context, RemoteViews remoteViews) {
            companion.updateIdCardProvider(context, remoteViews);
        }

        /**
         * Forwards to updateLegacyProvider on the given instance.
         */
        public static final void updateDefaultWidget(Companion companion, Context context, RemoteViews remoteViews) {
            companion.updateLegacyProvider(context, remoteViews);
        }

        private void updateIdCardProvider(Context context, RemoteViews remoteViews) {

            // Updating by ComponentName replaces the views of every placed instance of this
            // provider.
            ComponentName thisWidget = new ComponentName(context, WidgetIdCardProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Exceptions from the manager are logged, not rethrown, so a failed push does not stop
            // onStartCommand.
            try {
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            } catch (Exception e) {
                ErrorLogger.companion.logError(e);
            }

        }

        private void updateLegacyProvider(Context context, RemoteViews remoteViews) {
            // Receives the identity-card layout, which onStartCommand pushes without filling.
            ComponentName thisWidget = new ComponentName(context, DeviceRegistrar.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            try {
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            } catch (Exception e) {
                ErrorLogger.companion.logError(e);
            }
        }
    }
}
