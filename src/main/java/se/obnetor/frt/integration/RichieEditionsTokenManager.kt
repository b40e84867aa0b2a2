/*
 * Signs ES256 JWTs that carry issued-at, a 48-hour expiry and the entitlement list. The EC private
 * key comes from tokenKeyProvider as Base64 PKCS#8. The creation time lives in the companion, so
 * the 90-second throttle in canGenerateNewToken applies across all instances, including fresh
 * ones.
 */
package se.obnetor.frt.integration

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import timber.log.Timber

class RichieEditionsTokenManager {

    companion object {
        /**
         * Stored in epoch seconds. It starts at 0, so canGenerateNewToken returns true before any
         * token exists.
         */
        private var tokenCreatedAt: Long = 0L
        /**
         * getToken reads this inside its try block. If it was never assigned, the exception is
         * caught and an empty string is returned.
         */
        lateinit var tokenKeyProvider :EditionsTokenKeyProvider
    }

    fun getToken(entitlements: List<String>) : String {
        Timber.d("Richie products: " + entitlements)
        lateinit var privateKey: PrivateKey
        // Every attempt starts the 90-second wait of canGenerateNewToken, one whose key cannot be read too.
        setTokenCreationTime()
        try {
            val kf = KeyFactory.getInstance("EC")
            val keySpecPKCS8 = PKCS8EncodedKeySpec(Base64.getDecoder().decode(tokenKeyProvider.getPrivateKey()))
            privateKey = kf.generatePrivate(keySpecPKCS8)
        } catch (e: Exception) {
            Timber.e("RichieEditionsTokenManager: Could not convert private key for JWT token generation." + e.stackTraceToString())
            return ""
        }
        var token = ""
        try {
            val iat: Long = System.currentTimeMillis() / 1000L
            // 60·60·48 = 172800 seconds, or 48 hours. For example, iat 1000 gives exp 173000.
            val exp: Long = iat + 60L * 60L * 48L
            token = Jwts.builder()
                .claim("iat", iat)
                .claim("exp", exp)
                .claim("ent", entitlements)
                .signWith(privateKey, SignatureAlgorithm.ES256)
                .compact()
        }
        catch (e: Exception) {
            Timber.e("RichieEditionsTokenManager: Could not create a new JWT token generation." + e.stackTraceToString())
        }
        return token

    }

    private fun setTokenCreationTime(){
        tokenCreatedAt = System.currentTimeMillis() / 1000L
    }


    fun canGenerateNewToken():Boolean{
        val time = (System.currentTimeMillis() / 1000L) - tokenCreatedAt
        // The comparison is strict, so exactly 90 seconds after creation still returns false.
        return time > 90L
    }

}
