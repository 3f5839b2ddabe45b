/*
 * Starts app screens and builds intents for them. Each of the three open methods casts the context
 * to an Activity and adds CLEAR_TOP. It then copies its arguments into the caller's bundle under
 * fixed keys, starts the screen with a slide animation and unregisters this object from the shared
 * event bus. The create methods only build intents with one launch flag and a data URI.
 * buildInstituteParams packs organisation search fields into a string map of the kind
 * openActivityWithMap sends.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.account.Card;

import io.id123.unionid.R;

import java.util.HashMap;

import app.model.user.EventBusProvider;

import app.model.Organization;

public class IntentNavigator {

    public void openActivity(Context context, Class<?> targetClass, Bundle extras, String selectCardPosition, String cardName, Organization organization, String cardImage, String fromPic, Uri dataUri) {
        // The context must be an Activity, otherwise the cast throws before anything starts.
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With a null bundle none of the card values are sent. With a bundle, the caller's own
        // bundle is filled and keeps these keys afterwards.
        if (extras != null) {
            extras.putString("CARD_NAME", cardName);
            extras.putString("SELECT_DATA_POSITION", selectCardPosition);
            extras.putParcelable("ORGANIZATION_MODEL", organization);
            extras.putString("IMAGE_PATH", cardImage);
            extras.putString("FROM_PIC", fromPic);
            intent.putExtras(extras);
        }
        intent.setData(dataUri);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        // Unregistering follows every launch, so this navigator receives no further bus events
        // after opening a screen.
        EventBusProvider.getBus().unregister(this);
    }

    public Intent openActivityWithMap(Context context, Class<?> targetClass, Bundle extras, HashMap<String, String> valueMap, Uri dataUri) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            // The map is stored as a Serializable under one key, and the receiving screen reads
            // the whole map back.
            extras.putSerializable("HASH_MAP_KEY", valueMap);
            intent.putExtras(extras);
        }
        intent.setData(dataUri);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        EventBusProvider.getBus().unregister(this);
        // The returned intent has already been used to start the activity.
        return intent;
    }

    public Intent openActivityWithCard(Context context, Class<?> targetClass, Bundle extras, Card cardData, boolean isUpdate, Uri dataUri) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            extras.putParcelable("CARD_MODEL", cardData);
            extras.putBoolean("CARD_CREATION_UPDATE", isUpdate);
            intent.putExtras(extras);
        }
        intent.setData(dataUri);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        EventBusProvider.getBus().unregister(this);
        return intent;
    }

    /**
     * With SINGLE_TOP, an instance already on top of the task receives the intent instead of a new
     * one being created.
     */
    public Intent createSingleTopIntent(Context context, Uri dataUri, Class<?> targetClass) {
        Intent intent = new Intent(context, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(dataUri);
        return intent;
    }

    /** Only builds the intent; the started screen is not kept in the back stack once left. */
    public Intent createNoHistoryIntent(Context context, Uri dataUri, Class<?> targetClass) {
        Intent intent = new Intent(context, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setData(dataUri);
        return intent;
    }

    /**
     * CLEAR_TOP closes the screens above an existing instance of the target in the task.
     */
    public Intent createClearTopIntent(Context context, Uri dataUri, Class<?> targetClass) {
        Intent intent = new Intent(context, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(dataUri);
        return intent;
    }

    public static HashMap<String, String> buildInstituteParams(String instituteCode, String instituteName, String organisationName, String countryCode, String latitude, String longitude, String zipCode, String radius, String userCountryShortName, String phoneCountryShortName, Organization organization) {
        HashMap<String, String> params = new HashMap<>();
        params.put("INSTITUTE_VALUE", instituteCode);
        params.put("INSTITUTE_NAME", instituteName);
        params.put("ORGANISATION_NAME", organisationName);
        params.put("ORGANISATION_COUNTRY_CODE", countryCode);
        params.put("ORGANISATION_LATITUDE", latitude);
        params.put("ORGANISATION_LONGITUDE", longitude);
        params.put("ORGANISATION_ZIP_CODE", zipCode);
        params.put("ORGANISATION_RADIUS", radius);
        params.put("USER_COUNTRY_SHORT_NAME", userCountryShortName);
        params.put("PHONE_COUNTRY_SHORT_NAME", phoneCountryShortName);
        // The organisation is sent as its JSON string; when it is null the key is absent rather
        // than mapped to null.
        if (organization != null) {
            params.put("ORGANISATION_MODEL", organization.toJson());
        }
        return params;
    }
}
