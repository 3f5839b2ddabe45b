/*
 * Wraps two JWT libraries. jjwt parses and signs tokens with RSA keys, while the auth0 decoder
 * reads single claims and expiry without checking the signature. Tokens from createSignedToken are
 * signed with RS256, so parseClaims reads them back with the public half of the same pair, which
 * parsePublicKey can build from PEM text.
 */
package app.jwt

import com.auth0.android.jwt.JWT
import app.util.ErrorLogger
import org.apache.commons.codec.binary.Base64
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import app.util.AppUtils
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

class JwtHelper {

    /**
     * Verifies the signature against key and throws rather than returning when the token is
     * malformed, badly signed or expired.
     */
    fun parseClaims(token: String?, key: RSAPublicKey?) : Claims {
        return Jwts.parser().setSigningKey(
            key
        ).parseClaimsJws(
                token
            ).getBody() as Claims
    }

    // Keeps header and payload, dropping the signature, so the token parses as unsigned.
    fun parseUnsignedClaims(mJwtToken: String): Claims {
        // For "h.p.s" the last dot is at index 3, giving "h.p." with an empty signature; a token
        // with no dot yields an empty string, which then fails to parse.
        val unsignedToken = mJwtToken.substring(0, mJwtToken.lastIndexOf('.') + 1)
        return Jwts.parser().parseClaimsJwt(
            unsignedToken
        ).getBody() as Claims
    }

    /**
     * Skips decoding and returns an empty string when AppUtils.isEmptyString reports the code
     * empty. Any decode error, a null name, or a missing claim (asString gives null and trips the
     * !!) is logged and also yields an empty string.
     */
    fun decryptString(inviteCode: String?, data: String?): String =
            if (!AppUtils.isEmptyString(inviteCode)) {
                try {
                    JWT(
                        inviteCode!!
                    ).getClaim(
                        data!!
                    ).asString()!!
                } catch (exception: Exception) {
                    ErrorLogger.logError(
                        exception
                    )
                    ""
                }
            } else ""


    fun getClaim(token: String?, name: String?): String = decryptString(token, name)

    // A token that cannot be decoded counts as expired.
    fun isTokenExpired(token: String?): Boolean =
            try {
                // Allows ten seconds of leeway past the expiry; a null token throws at the !! and
                // so also counts as expired.
                JWT(token!!).isExpired(10)
            } catch (exception: Exception) {
                true
            }

    /**
     * Claims go in first so the issuer and subject set afterwards override any same-named entries
     * in the map.
     */
    fun createSignedToken(iss: String?, sub: String?, key: RSAPrivateKey?, claims: Map<String, Any>?): String {
        return Jwts.builder()
            .setClaims(claims)
            .setIssuer(iss)
            .setSubject(sub)
            .signWith(SignatureAlgorithm.RS256, key)
            .compact()
    }

    // Strips line breaks and the PEM header and footer from the key text.
    private fun String.publicKey() = this.replace("\\n".toRegex(), "")
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")

    fun parsePublicKey(publicKey: String): RSAPublicKey {
        val keyFactory = KeyFactory.getInstance("RSA")
        val decoded = Base64.decodeBase64(publicKey.publicKey().toByteArray(Charsets.UTF_8))
        return keyFactory.generatePublic(X509EncodedKeySpec(decoded)) as RSAPublicKey
    }

    fun generateKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("RSA")
        keyGen.initialize(2048)

        return keyGen.genKeyPair()
    }

    fun isValidToken(token: String?): Boolean {
        return false
    }
}
