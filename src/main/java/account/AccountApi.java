package account;

import se.a_2;
import se.o_2;

import qe.b_2;

import model.AuthenticateRequest;
import model.AuthenticateResponse;
import model.LogoutRequest;
import model.LogoutResponse;

/**
 * Paths are relative, resolved against the base URL that AccountManager sets; the logout path
 * keeps its .php suffix.
 */
public interface AccountApi {

    @o_2("v02/logout.php")
    b_2<LogoutResponse> logout(@a_2 LogoutRequest logoutRequest);

    @o_2("v02/authenticate-user")
    b_2<AuthenticateResponse> authenticateUser(@a_2 AuthenticateRequest authenticateRequest);
}
