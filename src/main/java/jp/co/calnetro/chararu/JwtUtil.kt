/*
 * Extracts an account id from a JWT access token by decoding the payload segment and reading a
 * JSON claim.
 */
package jp.co.calnetro.chararu

import android.util.Base64
import org.json.JSONObject

object JwtUtil {
    fun getAccountId(accessToken: String): String? {
        val split = accessToken.split(".")

        // A token without a second segment yields null instead of throwing.
        if (split.size < 2) {
            return null
        }

        // JWT segments are base64url-encoded
        val payload = String(Base64.decode(split[1], Base64.URL_SAFE))
        val jsonObject = JSONObject(payload)

        // The extension_chararu_id claim is preferred and sub is the fallback; getString throws
        // JSONException when the chosen claim is missing.
        return jsonObject.getString(if (!jsonObject.has("extension_chararu_id")) { "sub" } else { "extension_chararu_id" })
    }
}
