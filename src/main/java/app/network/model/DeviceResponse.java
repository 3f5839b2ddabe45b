/*
 * Holds a device-related reply decoded by Gson: status and error strings plus a code and a
 * DeviceSummary, each taken from the JSON key named in its SerializedName. Any key missing from
 * the reply leaves its field null.
 */
package app.network.model;

import app.account.DeviceSummary;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("error-message")
    private String errorMessage;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("device")
    private DeviceSummary device;

    public DeviceSummary getDevice() {
        return device;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStatus() {
        return status;
    }
}
