package app.model.user;

import app.model.api.AuthRequest;
import app.model.api.AuthResponse;
import app.model.api.CheckUserRequest;
import app.model.api.CheckUserResponse;
import app.model.api.RegisterRequest;
import app.model.api.RegisterResponse;

import se.q_2;

import app.http.c0_2;

public interface AuthApi
{
    @se.o_2("v02/authenticate-user")
    qe.b_2<AuthResponse> authenticateUser(@se.a_2 final AuthRequest request);
    
    /**
     * Same path as authenticateUser, but the request travels as part "json" next to a photo part;
     * the presenter passes null when there is no photo.
     */
    @se.l_2
    @se.o_2("v02/authenticate-user")
    qe.b_2<AuthResponse> authenticateUserWithPhoto(@q_2("json") final AuthRequest request, @q_2 final c0_2.b_2 photo);
    
    @se.o_2("v02/auto-register")
    qe.b_2<RegisterResponse> autoRegister(@se.a_2 final RegisterRequest request);
    
    @se.o_2("v02/check-user")
    qe.b_2<CheckUserResponse> checkUser(@se.a_2 final CheckUserRequest request);
}
