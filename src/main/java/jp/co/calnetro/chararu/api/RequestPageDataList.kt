/*
 * Request body that wraps a list of per-being page requests.
 */
package jp.co.calnetro.chararu.api

data class RequestPageDataList (
    var aiBeings: List<RequestPageData>
)
