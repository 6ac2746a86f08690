/*
 * Response body that wraps the list of per-being page results.
 */
package jp.co.calnetro.chararu.api

data class ResponsePageDataList (
    var aiBeings: List<ResponsePageData>
)
