package app.jwt;

import io.jsonwebtoken.Claims;

/** The verifier request being answered: its claims, and the verifier's access token and public key. */
public final class JwtManager {
    private static final JwtManager INSTANCE = new JwtManager();
    private Claims request;
    private String accessToken;
    private String refreshToken;

    public static JwtManager getInstance() {
        return INSTANCE;
    }

    public void storeRequest(Claims request) {
        this.request = request;
    }

    public Claims getRequest() {
        return request;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The scanner stores the verifier's public key here. */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
