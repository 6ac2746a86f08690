/*
 * Declares the form-encoded refresh-token POST, with the path segment filled from policy.
 * createService passes it to TokenAuthenticator.
 */
package jp.co.calnetro.chararu.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

interface IAuthenticationService {
    @FormUrlEncoded
    @POST("{policy}/oauth2/v2.0/token")
    fun refreshToken(
        @Path("policy") policy : String,
        @Field("client_id") clientId: String,
        @Field("scope") scope: String,
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String): Call<ResponseRefreshToken>
}
