package app.network.model;

import app.account.AuthRequest;

import ka.a_2;
import ka.c_2;

import java.util.ArrayList;

public class ListResponse {
    @a_2
    @c_2("status")
    private String status;
    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("data")
    private ArrayList<AuthRequest> data = null;

    /**
     * Returns the stored list, which is null when no data was filled in. Check it before
     * iterating.
     */
    public ArrayList<AuthRequest> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }
}
