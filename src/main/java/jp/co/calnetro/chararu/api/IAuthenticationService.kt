package jp.co.calnetro.chararu.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface IAuthenticationService {
    @GET("{policy}/oauth2/v2.0/token")
    fun refreshToken(
        @Path("policy") policy : String,
        @Query("client_id") clientId: String,
        @Query("scope") scope: String,
        @Query("grant_type") grant_type: String,
        @Query("refresh_token") refresh_token: String): Call<ResponseRefreshToken>
}
