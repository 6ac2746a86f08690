package jp.co.calnetro.chararu.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface IApiService {
    @POST("notifications/registrations/create")
    fun createDeviceRegistration(@Body body : RequestDeviceData) : Call<Void>

    @POST("pages/open")
    fun openPages(@Header("Authorization") authorization : String) : Call<Void>

    @POST("accountlinks/line/token")
    suspend fun linkLineToken(@Header("Authorization") authorization : String,
                         @Body body : RequestAccountLinkLineToken) : ResponseAccountLinkLineToken

    @POST("pagedata/homeiconnotifications/search")
    fun searchPageData(@Header("Authorization") authorization : String,
                                          @Body body : RequestPageDataList) : Call<ResponsePageDataList>
}
