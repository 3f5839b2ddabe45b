/*
 * Carries card configuration parsed by Gson: a list of activation entries and the offline card
 * design, each left null when its key is absent from the JSON.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardConfig {
    public List<ActivationInfo> getCardActivationInfo() {
        return this.cardActivationInfo;
    }

    public OfflineCardDesign getOfflineCardDesign() {
        return this.offlineCardDesign;
    }

    @SerializedName("card-activation-info")
    @Expose
    private List<ActivationInfo> cardActivationInfo = null;

    @SerializedName("offline-card-design")
    @Expose
    private OfflineCardDesign offlineCardDesign;
    /**
     * Aliases of the two getters above, returning the same objects.
     */
    public OfflineCardDesign getStyleUpdate() { return offlineCardDesign; }
    public List<ActivationInfo> getActivationLinks() { return cardActivationInfo; }
}
