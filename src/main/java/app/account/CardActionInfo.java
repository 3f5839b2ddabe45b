/*
 * Groups the activation and completion entries that Gson reads for a card's actions, plus an
 * sso-card-design object. Each list is stored in only one field. The get/set...Links methods read
 * and replace the same two fields as get/set...Info, so a list set through one pair is exactly
 * what the other pair returns. The setters keep the caller's list reference instead of copying it.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardActionInfo {

    @Expose
    @SerializedName("card-activation-info")
    private List<ActivationInfo> activationInfo = null;
    @Expose
    @SerializedName("card-completion-info")
    private List<CompletionInfo> completionInfo = null;
    @Expose
    @SerializedName("sso-card-design")
    private InvalidSsoCardDesign ssoCardDesign = null;

    /**
     * No args constructor for use in serialization
     *
     */
    public CardActionInfo() {
    }

    public List<ActivationInfo> getActivationInfo() {
        return activationInfo;
    }

    public List<CompletionInfo> getCompletionInfo() {
        return completionInfo;
    }

    public void setActivationInfo(List<ActivationInfo> activationInfo) {
        this.activationInfo = activationInfo;
    }

    public void setCompletionInfo(List<CompletionInfo> completionInfo) {
        this.completionInfo = completionInfo;
    }

    public List<ActivationInfo> getActivationLinks() { return activationInfo; }
    public void setActivationLinks(List<ActivationInfo> links) { this.activationInfo = links; }
    public List<CompletionInfo> getCompletionLinks() { return completionInfo; }
    public void setCompletionLinks(List<CompletionInfo> links) { this.completionInfo = links; }
}
