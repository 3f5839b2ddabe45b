package app.profile;

import api.ProfileDataResponse;
import api.UpdateUserRequest;

import qe.b_2;

import se.l_2;
import se.o_2;
import se.q_2;

import app.http.c0_2;

/**
 * The photo argument may be null when no file is attached; the request itself goes under the name
 * "json".
 */
public interface UpdateUserApi {
    @l_2
    @o_2("v02/update-user")
    b_2<ProfileDataResponse> updateUser(@q_2("json") UpdateUserRequest dataRequest, @q_2 c0_2.b_2 photo);
}
