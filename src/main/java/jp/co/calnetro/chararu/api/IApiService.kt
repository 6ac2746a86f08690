/*
 * Declares the Retrofit endpoints of the app API and builds the HTTP clients. createService makes
 * two Retrofit instances that share one Moshi: a plain one at auth_provider that serves
 * IAuthenticationService, and one at api_end_point. The second one's OkHttp client carries a
 * TokenAuthenticator wrapping that auth service, so OkHttp hands 401 replies from the API to it.
 * Both clients get the timeouts and redacting logger from getOkHttpClient.
 */
package jp.co.calnetro.chararu.api

import com.squareup.moshi.Moshi

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import jp.co.calnetro.chararu.AppContext
import jp.co.calnetro.chararu.BuildConfig
import jp.co.calnetro.chararu.R

import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * A method returning Call is run by the caller with execute or enqueue. A suspend method returns
 * the decoded body directly and throws on failure.
 */
interface IApiService {
    @POST("notifications/registrations/create")
    fun createDeviceRegistration(@Body body : RequestDeviceData) : Call<Void>

    @POST("pages/open")
    fun openPages(@Header(AUTHORIZATION) authorization : String) : Call<Void>

    @POST("accountlinks/line/token")
    suspend fun linkLineToken(@Header(AUTHORIZATION) authorization : String,
                         @Body body : RequestAccountLinkLineToken) : ResponseAccountLinkLineToken

    @POST("pagedata/homeiconnotifications/search")
    fun searchPageData(@Header(AUTHORIZATION) authorization : String,
                                          @Body body : RequestPageDataList) : Call<ResponsePageDataList>
}

/**
 * One constant names the header in the annotations and in the log redaction, so the two stay in
 * line.
 */
const val AUTHORIZATION = "Authorization"

val moshi = Moshi.Builder().build()

@Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
fun getUnsafeOkHttpClient(authenticator: Authenticator?): OkHttpClient {
    // Use the platform's default trust manager
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's default trust store.
    trustManagerFactory.init(null as KeyStore?)
    val trustManagers = trustManagerFactory.trustManagers

    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, trustManagers, null)
    val sslSocketFactory = sslContext.socketFactory

    val builder = OkHttpClient.Builder()
    builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
    if(authenticator != null)
        builder.authenticator(authenticator)

    return builder.build()
}

fun getOkHttpClient(authenticator: Authenticator?): OkHttpClient {

    // Timeouts are 20 seconds to connect and 30 seconds each for writes and reads.
    val builder = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)

    val logging = HttpLoggingInterceptor()
    // Bodies carry tokens: only debug builds log them
    logging.level = if (BuildConfig.BUILD_TYPE == "debug") HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    // Keep bearer tokens out of the log
    logging.redactHeader(AUTHORIZATION)
    builder.addInterceptor(logging)
    if(authenticator != null)
        builder.authenticator(authenticator)

    return builder.build()
}

fun createService() : IApiService {
    // Both !! throw if AppContext has no instance yet, so the service can only be created after
    // the application context is set.
    val appCtx = AppContext.getInstance()!!.applicationContext!!
    val builder =  Retrofit.Builder().client(getOkHttpClient(null)).addConverterFactory(MoshiConverterFactory.create(moshi))
    // This auth client gets no authenticator, so a 401 from the token endpoint is not retried.
    val authenticationService = builder.baseUrl(appCtx.getString(R.string.auth_provider)).build().create(IAuthenticationService::class.java)
    return Retrofit.Builder().client(getOkHttpClient(TokenAuthenticator(authenticationService)))
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .baseUrl(appCtx.getString(R.string.api_end_point))
        .build()
        .create(IApiService::class.java)
}
