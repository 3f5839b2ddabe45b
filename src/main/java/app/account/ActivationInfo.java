package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A link offered on a card that still needs activating: the message shown, the button label and the page the button opens.
 */
public class ActivationInfo {

    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("button-text")
    private String buttonText;
    @Expose
    @SerializedName("message")
    private String message;

    public String getUrl() {
        return url;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getMessage() {
        return message;
    }
}
