package auth.verify;

import webapi.GetRequest;
import webapi.RequestBody;

import model.VerifyUserRequest;
import model.VerifyUserResponse;

import rest.ApiCall;

/**
 * Resolved against the base URL the caller's client is built with.
 */
public interface VerifyUserApi {
    @GetRequest("v02/verify-user")
    public  ApiCall<VerifyUserResponse> verifyUser(@RequestBody VerifyUserRequest request);
}
