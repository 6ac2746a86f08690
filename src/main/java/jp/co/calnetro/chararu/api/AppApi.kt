/*
 * Sends the app's API calls and reads their inputs from LocalStorage. Each call uses a different
 * style: registerDevice fires asynchronously with enqueue, linkLineToken is a suspend call, and
 * fetchFeedNotifications blocks with execute, so it must run off the main thread. Errors are
 * reported to App Center Crashes and turned into a null or false result instead of being thrown.
 */
package jp.co.calnetro.chararu.api

import com.microsoft.appcenter.crashes.Crashes

import jp.co.calnetro.chararu.JwtUtil
import jp.co.calnetro.chararu.LocalStorage

import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppApi {
    /**
     * The lazy block delays createService until the first call. Each AppApi instance builds its
     * own service, and WebAppInterface creates a new one on every registerDevice call.
     */
    private val apiService : IApiService by lazy {
        createService()
    }

    @Throws(JSONException::class)
    fun registerDevice(accessToken: String) {
        val deviceToken = LocalStorage.readFiles("deviceToken")
        deviceToken?.let {
            // valid tokenからaccountIdを取得
            val accountId = JwtUtil.getAccountId(accessToken) ?: return
            // データの作成
            val requestDeviceData = RequestDeviceData(
                notificationFormat = "fcm",
                accountId = accountId,
                deviceToken = it
            )
            // Non-2xx HTTP replies arrive in onResponse, which ignores them. Only transport
            // failures reach onFailure and get tracked.
            apiService.createDeviceRegistration(requestDeviceData).enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    if (t != null) {
                        Crashes.trackError(t)
                    }
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>) {}
            })
        }
    }

    suspend fun linkLineToken(linkToken: String) : ResponseAccountLinkLineToken? {
        val accessToken = LocalStorage.readFiles("accessToken")
        val requestData = RequestAccountLinkLineToken(linkToken)
        // A suspend Retrofit call throws on non-2xx status as well as on network errors. Both are
        // caught here and turned into null.
        return try {
            apiService.linkLineToken("Bearer $accessToken", requestData)
        } catch (ex: Exception) {
            Crashes.trackError(ex)
            null
        }
    }

    fun fetchFeedNotifications() : Boolean {
        val accessToken = LocalStorage.readFiles("accessToken")
        val charaId = LocalStorage.readFiles("charaId")
        val historyId = LocalStorage.readFiles("latestFeedId")
        if (historyId != null && charaId != null) {
            try {
                val requestPageDataList =
                    RequestPageDataList(listOf(RequestPageData(charaId,historyId)))
                val response =
                    apiService.searchPageData("Bearer $accessToken", requestPageDataList).execute()
                val data = response.body()
                // The result is true only for a successful reply with a body whose first aiBeings
                // entry has a positive count. For example, [{timelineFeedItemsCount=3}] gives
                // true, while [] or a count of 0 gives false.
                if(response.isSuccessful) {
                    if (data != null)
                        if (data.aiBeings.size > 0) {
                            if (data.aiBeings[0].timelineFeedItemsCount > 0) {
                                return true
                            }
                        }
                }
            } catch (ex: Exception) {
                // The ids are attached as error properties. Execution then falls through to return
                // false.
                Crashes.trackError(ex, mapOf(Pair("charaId",charaId),
                        Pair("latestFeedId", historyId)), emptyList())
            }
        }
        return false
    }
}
