/*
 * Moshi body for linkLineToken, holding the token passed to AppApi.
 */
package jp.co.calnetro.chararu.api

data class RequestAccountLinkLineToken (
    var linkToken : String
)
