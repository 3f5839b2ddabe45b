package app.network.model;

import app.account.DeviceSummary;

import ka.a_2;
import ka.c_2;

public class DeviceResponse {
    @a_2
    @c_2("status")
    private String status;
    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("error-message")
    private String errorMessage;
    @a_2
    @c_2("error-code")
    private String errorCode;
    @a_2
    @c_2("code")
    private String code;
    @a_2
    @c_2("device")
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
