/*
 * Decodes a reply whose data key holds an array of AuthRequest objects, alongside status and
 * message.
 */
package app.network.model;

import app.account.AuthRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ListResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("data")
    private ArrayList<AuthRequest> data = null;

    /**
     * Returns null, not an empty list, when the reply has no data key.
     */
    public ArrayList<AuthRequest> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }
}
