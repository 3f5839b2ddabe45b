package jwt;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What a verifier's URL (from a scanned QR code) answers: either an invitation token, or the
 * verifier's access token and the PEM public key its request tokens are signed with.
 */
public final class PublicKeyDataResponse {
    @Expose
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static final class Result {
        @Expose
        @SerializedName("status")
        private String status;
        @Expose
        @SerializedName("key-data")
        private KeyData keyData;

        public String getStatus() {
            return status;
        }

        public KeyData getKeyData() {
            return keyData;
        }
    }

    public static final class KeyData {
        @Expose
        @SerializedName("invitation")
        private String invitation;
        @Expose
        @SerializedName("access-token")
        private String accessToken;
        @Expose
        @SerializedName("public-key")
        private String publicKey;

        public String getInvitation() {
            return invitation;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getPublicKey() {
            return publicKey;
        }
    }
}
