package app.jwt

import invitation.InvitationExpiry
import logging.ErrorLogger
import org.apache.commons.codec.binary.Base64
import qc.b_2
import qc.t_2
import qc.y_2
import app.util.AppHelpers
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

class JwtHelper {

    fun parseClaims(token: String?, key: RSAPublicKey?) : b_2 {
        return t_2.b().a(
            key
        ).c(
                token
            ).a() as b_2
    }

    // Keeps header and payload, dropping the signature, so the token parses as unsigned.
    fun parseUnsignedClaims(mJwtToken: String): b_2 {
        val unsignedToken = mJwtToken.substring(0, mJwtToken.lastIndexOf('.') + 1)
        return t_2.b().b(
            unsignedToken
        ).a() as b_2
    }

    fun decryptString(inviteCode: String?, data: String?): String =
            if (!AppHelpers.isEmptyString(inviteCode)) {
                try {
                    InvitationExpiry(
                        inviteCode!!
                    ).decrypt(
                        data!!
                    ).asString()
                } catch (exception: Exception) {
                    ErrorLogger.logError(
                        exception
                    )
                    ""
                }
            } else ""


    fun createSignedToken(iss: String?, sub: String?, key: RSAPrivateKey?, claims: Map<String, Any>?): String {
        return t_2.a()
            .e(iss)
            .b(sub)
            .c(claims)
            .d(y_2.RS256, key)
            .a()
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
