/*
 * Holds the access and refresh tokens returned by a token refresh call.
 */
package jp.co.calnetro.chararu.api

data class ResponseRefreshToken(var access_token: String, var refresh_token: String)
