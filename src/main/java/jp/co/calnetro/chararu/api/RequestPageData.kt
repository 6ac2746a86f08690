/*
 * Pairs an AI being ID with a timeline since-ID for a page request.
 */
package jp.co.calnetro.chararu.api

data class RequestPageData (
    var aiBeingId: String,
    var timelineSinceId: String
)
