/*
 * Stores true under five identity card preference keys through SharedPreferenceData, overwriting
 * whatever was saved before.
 */
package app.util;

import android.content.Context;

import app.account.SharedPreferenceData;

public class IdentityCardDefaults
{
    public void setIdentityCardPermissions(Context context, SharedPreferenceData spd)
    {
        spd.putBoolean(context, "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
        spd.putBoolean(context, "IDENTITY_CARD_NAME_ALLOW", true);
        spd.putBoolean(context, "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW", true);
        spd.putBoolean(context, "IDENTITY_CARD_CONTACT_INFO_ALLOW", true);
        spd.putBoolean(context, "IDENTITY_CARD_ADDRESS_ALLOW", true);
    }

    /**
     * Alias that performs exactly the same five writes.
     */
    public void apply(Context context, SharedPreferenceData spd) { setIdentityCardPermissions(context, spd); }
}
