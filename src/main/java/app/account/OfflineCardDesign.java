/*
 * Wraps the OfflineCardTemplate found under "offline-card-template"; getTemplate and getStyle
 * return the same object, null if the key is absent.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OfflineCardDesign {
    public OfflineCardTemplate getTemplate() {
        return this.template;
    }

    @SerializedName("offline-card-template")
    @Expose
    private OfflineCardTemplate template;
    public OfflineCardTemplate getStyle() { return template; }
}
