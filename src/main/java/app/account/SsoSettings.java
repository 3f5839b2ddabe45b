/*
 * Holds single sign-on settings parsed by Gson: activation entries, an invalid-SSO card design,
 * SSO flag and URL values, and a nested configuration with a reminder option. Many alias getters
 * return the same fields under other names. It also exposes a Parcelable creator for CardDesign
 * instances.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SsoSettings {
    /**
     * Builds CardDesign objects from a Parcel through a CardDesign(Parcel) constructor.
     */
    public static final Parcelable.Creator<CardDesign> CARD_DESIGN_CREATOR = new CardDesignCreator();

    static class CardDesignCreator implements Parcelable.Creator<CardDesign> {
        CardDesignCreator() {
        }

        public CardDesign createFromParcel(Parcel in) {
            return new CardDesign(in);
        }

        public CardDesign[] newArray(int size) {
            return new CardDesign[size];
        }
    }

    public List<ActivationInfo> getCardActivationInfo() {
        return this.cardActivationInfo;
    }

    public Object getForceSso() {
        return this.forceSso;
    }

    public InvalidSsoCardDesign getSsoCardDesign() {
        return this.ssoCardDesign;
    }

    public Object getSsoUrl() {
        return this.ssoUrl;
    }

    /**
     * Typed as Object, so Gson stores whatever JSON appears: a Boolean, a Double for numbers, a
     * String, or a map for objects. Callers must check the type before use.
     */
    @SerializedName("force-sso")
    @Expose
    private Object forceSso;

    @SerializedName("card-activation-info")
    @Expose
    private List<ActivationInfo> cardActivationInfo;

    @SerializedName("sso-card-design")
    @Expose
    private InvalidSsoCardDesign ssoCardDesign;

    @SerializedName("sso-url")
    @Expose
    private Object ssoUrl;

    @SerializedName("sso-enabled-email")
    @Expose
    private String ssoEnabledEmail;

    public InvalidSsoCardDesign getDisplay() { return ssoCardDesign; }
    public InvalidSsoCardDesign getDesign() { return ssoCardDesign; }
    public InvalidSsoCardDesign getTemplate() { return ssoCardDesign; }
    public InvalidSsoCardDesign getSsoDetails() { return ssoCardDesign; }
    public List<ActivationInfo> getActivationLinks() { return cardActivationInfo; }
    /**
     * getActivationUrl returns ssoUrl and getActivationRequired returns forceSso, both as untyped
     * Object values.
     */
    public Object getActivationUrl() { return ssoUrl; }
    public Object getActivationRequired() { return forceSso; }

    /**
     * Reading the reminder flag means walking configuration, then options, then reminderDisabled;
     * any level is null when its key is missing.
     */
    @SerializedName("configuration")
    @Expose
    private Configuration configuration;

    public Configuration getConfiguration() { return configuration; }

    public static class Configuration {
        @SerializedName("options")
        @Expose
        private Options options;

        public Options getOptions() { return options; }
    }

    public static class Options {
        /**
         * This key is camelCase, unlike the hyphenated keys elsewhere, so a rename must match the
         * JSON exactly.
         */
        @SerializedName("reminderDisabled")
        @Expose
        private Boolean reminderDisabled;

        public Boolean getReminderDisabled() { return reminderDisabled; }
    }
}
