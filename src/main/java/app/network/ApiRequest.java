package app.network;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.util.DeviceIdProvider;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base of the JSON request bodies: it carries this device's id, taken from the Context when there
 * is one and replaceable through setDeviceId. Built on its own through Builder, it holds one value
 * for a profile update, either a key and value (phoneNumber) or a token and its type; those are
 * not serialized, so they never clash with the keys of a body.
 */
public class ApiRequest {
    @Expose
    @SerializedName("device-id")
    private String deviceId;

    private transient String key;
    private transient String value;
    private transient String token;
    private transient String type;

    public ApiRequest(Context context, SharedPreferenceData config) {
        if (context != null) {
            this.deviceId = new DeviceIdProvider().getDeviceId(context);
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public static class Builder {
        private String key;
        private String value;
        private String token;
        private String type;

        public Builder phoneNumber(String phoneNumber) {
            this.key = "phone";
            this.value = phoneNumber;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public ApiRequest build() {
            ApiRequest request = new ApiRequest(null, null);
            request.key = key;
            request.value = value;
            request.token = token;
            request.type = type;
            return request;
        }
    }
}
