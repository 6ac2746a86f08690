/*
 * Response pairing an AI being ID with its timeline feed item count.
 */
package jp.co.calnetro.chararu.api

data class ResponsePageData (
    var aiBeingId: String,
    var timelineFeedItemsCount: Int
)
