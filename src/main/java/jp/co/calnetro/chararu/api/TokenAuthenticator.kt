/*
 * Refreshes OAuth tokens when OkHttp gets an authentication challenge, then retries the failed
 * request with a new bearer token. Policy, scope and refresh token come from LocalStorage and go
 * through the refresh service. The new token pair is saved before the retry, and returning null
 * tells OkHttp to stop.
 */
package jp.co.calnetro.chararu.api

import android.util.Log
import com.microsoft.appcenter.crashes.Crashes
import java.io.IOException
import jp.co.calnetro.chararu.BuildConfig
import jp.co.calnetro.chararu.LocalStorage
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Client ID sent with refresh requests, chosen by build type.
 */
val CLIENT_ID = if (BuildConfig.BUILD_TYPE == "production") "YOUR_PRODUCTION_CLIENT_ID" else "YOUR_DEVELOPMENT_CLIENT_ID"

class TokenAuthenticator(
        private val service: IAuthenticationService
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // refresh に失敗したら諦める。refresh 後のトークンでも 401 になるかの判定が入っていないのでrefresh処理は繰り返される可能性あり
        var accessToken = ""
        // Missing values fall back to a default policy or empty strings.
        val policy = LocalStorage.readFiles("authPolicy") ?: "B2C_1A_AppCertSignUp"
        val scope = LocalStorage.readFiles("authScope") ?: ""
        val refreshToken = LocalStorage.readFiles("refreshToken") ?: ""
        try {
            // Blocks on the refresh call, and only IOExceptions are caught below.
            val refreshResponse = service.refreshToken(policy, CLIENT_ID, scope, "refresh_token", refreshToken).execute()
            if (refreshResponse.isSuccessful) {
                accessToken = refreshResponse.body()!!.access_token
                val newRefreshToken = refreshResponse.body()!!.refresh_token
                LocalStorage.saveFile("accessToken", accessToken)
                LocalStorage.saveFile("refreshToken", newRefreshToken)
            } else {
                Log.e("authenticate", "${refreshResponse.errorBody()}")
            }
        } catch (e: IOException) {
            Crashes.trackError(e)
        }
        // An empty token means the refresh failed or threw, so null gives up.
        return if (accessToken.isEmpty()) null else response.request().newBuilder()
                .header(AUTHORIZATION, "Bearer ${accessToken}")
                .build()
    }
}
