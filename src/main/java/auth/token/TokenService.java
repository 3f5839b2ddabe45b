package auth.token;

import qe.b_2;

import se.a_2;
import se.o_2;

import app.model.token.TokenRequest;
import app.model.token.TokenResponse;

/**
 * TokenInteractor calls this once per requestToken with the built TokenRequest.
 */
public interface TokenService {
    @o_2("v02/get-api-token")
    b_2<TokenResponse> fetchToken(@a_2 TokenRequest tokenRequest);
}
