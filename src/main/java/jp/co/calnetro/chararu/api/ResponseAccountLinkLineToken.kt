/*
 * Response carrying the redirect URI returned for account linking.
 */
package jp.co.calnetro.chararu.api

data class ResponseAccountLinkLineToken(
    var redirectUri: String
)
