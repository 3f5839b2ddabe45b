/*
 * Wraps the single CardTemplate stored under "invalid-sso-template"; all five getters return that
 * same object, or null when the key is absent.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvalidSsoCardDesign {
    public CardTemplate getTemplate() {
        return this.template;
    }

    @SerializedName("invalid-sso-template")
    @Expose
    private CardTemplate template;
    public CardTemplate getLabel() { return template; }
    public CardTemplate getLoginSettings() { return template; }
    public CardTemplate getCardTemplate() { return template; }
    public CardTemplate getLayout() { return template; }
}
