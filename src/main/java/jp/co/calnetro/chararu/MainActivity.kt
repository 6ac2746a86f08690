/*
 * Hosts the app's web UI in a single WebView and feeds launch data into it as hash routes.
 * onCreate sets up the WebView, its JavaScript bridge and clients, and the tracking SDKs. It then
 * loads the entry point, creates notification channels and turns the launch intent into a route:
 * deep-link data goes through handleIntent, and notification extras go through handleNotification
 * only when there is no data. Each route is built by appending to the entry_point string resource.
 * File chooser results come back through onActivityResult to filePathCallback, and an hourly
 * background job is scheduled on every create.
 */
package jp.co.calnetro.chararu

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.webbridge.AdjustBridge
import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import java.net.URLDecoder
import jp.co.calnetro.chararu.api.AppApi
import jp.co.calnetro.chararu.tracking.EventName
import jp.co.calnetro.chararu.tracking.TrackingPropertyGenerator
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Request code sent with the storage permission prompt in onCreate.
     */
    private val requestExternalStorage = 1

    private val permissionsStorage = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Pending file-chooser callback. onActivityResult answers it once with the picked Uri, or
     * null, then clears it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that onActivityResult checks to recognise the file-chooser result.
     */
    val inputFileRequestCode = 101

    private lateinit var _webView: WebView

    /**
     * Fixed id shared by registerJob and cancelJob, so cancel hits the scheduled job and
     * rescheduling replaces it rather than adding another.
     */
    private var jobId: Int = 1

    companion object {
        const val AdjustToken = "YOUR_ADJUST_APP_TOKEN"
        const val remoteNotificationChannelId = "REMOTE_NOTIFICATION"
        const val feedUpdateChannelId = "NOTIFICATION_FEED_UPDATE"
        /**
         * Replaces the WebView's default user agent in onCreate, after the default has been saved.
         */
        const val userAgent = "Mozilla/5.0 Chararu V2 Android a4064b59-349f-4327-a6b4-06f984522ac1"
    }

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppContext.onCreateApplication(applicationContext)

        _webView = findViewById(R.id.webview)
        // Must run before userAgentString is overwritten below, or the stored value would be the
        // custom one.
        saveOriginalUA(_webView)
        val settings: WebSettings = _webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.userAgentString = userAgent
        // Page scripts reach WebAppInterface through a global object named WebView, which needs
        // javaScriptEnabled above.
        _webView.addJavascriptInterface(WebAppInterface(this), "WebView")
        _webView.webViewClient = AppWebViewClient(this)
        _webView.webChromeClient = AppWebChromeClient(this)
        // Pins text at 100% so the system font scale does not resize the page.
        settings.textZoom = 100

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                permissionsStorage,
                requestExternalStorage
            )
        }

        // Stores the messaging token under deviceToken; a failed task or null result stores
        // nothing.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            task.result?.let {
                LocalStorage.saveFile("deviceToken", it)
            }
        }

        // Starts analytics and crash reporting with the secret from resources;
        // Analytics.trackEvent in handleNotification relies on this running first.
        AppCenter.start(
            application,
            getString(R.string.app_center_secret),
            Analytics::class.java,
            Crashes::class.java
        )

        //Adjustの設定
        val environment = getString(R.string.adjust_environment)
        val config = AdjustConfig(this, AdjustToken, environment)
        Adjust.onCreate(config)
        // Exposes Adjust to JavaScript in this WebView; unregistered in onDestroy.
        AdjustBridge.registerAndGetInstance(application, _webView)

        // Initial load; a deep link or notification handled below issues a second loadUrl that
        // replaces it.
        _webView.loadUrl(getString(R.string.entry_point))

        // Channels exist only from API 26: feed updates get minimum importance, remote
        // notifications default importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val feedUpdateChannel = NotificationChannel(
                feedUpdateChannelId,
                getString(R.string.feed_update_channel_name),
                NotificationManager.IMPORTANCE_MIN
            )
            feedUpdateChannel.description =
                getString(R.string.feed_update_channel_description)

            val remoteNotificationChannel = NotificationChannel(
                remoteNotificationChannelId,
                getString(R.string.remote_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            remoteNotificationChannel.description =
                getString(R.string.remote_notification_channel_description)

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(feedUpdateChannel)
            notificationManager.createNotificationChannel(remoteNotificationChannel)
        }

        intent.data?.let { handleIntent(it) }

        // deeplink以外経由でアプリを起動した場合は通知から遷移としてみなす
        if (intent.data == null) {
            intent.extras?.let { handleNotification(it) }
        }

        // Runs on every create; because jobId is fixed, this reschedules rather than adding jobs.
        registerJob()
    }

    override fun onResume() {
        super.onResume()
        Adjust.onResume()
    }

    override fun onPause() {
        super.onPause()
        Adjust.onPause()
    }

    override fun onDestroy() {
        // Detached before super.onDestroy while the WebView is still alive.
        AdjustBridge.unregister()
        super.onDestroy()
    }

    /**
     * Because super is not called, a back press neither walks WebView history nor closes the
     * activity.
     */
    override fun onBackPressed() {
        // バックキーによるページ遷移は行わない
    }

    /**
     * Prefixes the script with javascript: and evaluates it, ignoring the result.
     */
    private fun execJs(script: String) {
        val js = String.format("javascript:%s", script)
        _webView.evaluateJavascript(js, null)
    }

    @SuppressLint("SwitchIntDef")
    private fun handleIntent(uri: Uri) {
        // Any non-https scheme is treated as an in-app route built from the text after ://.
        if (uri.scheme != "https") {
            linkCustomUrlScheme(uri)
            return
        }

        // Only these four hosts are accepted; other https links are ignored.
        if (uri.host !in listOf(
                "aclink.app.example",
                "trial-dev.app.example",
                "trial-int.app.example",
                "trial.app.example"
            )
        ) return
        if (uri.pathSegments.size < 1) return
        // The first path segment picks the handler, and unknown segments do nothing. For example,
        // /bingqr?authToken=x goes to linkBing.
        when (uri.pathSegments[0]) {
            "line" -> linkLine(uri)
            "bingqr" -> linkBing(uri)
            "openAppUI" -> linkAppUi(uri)
        }
    }

    private fun linkLine(uri: Uri) {
        // Without linkToken nothing happens. The call runs in lifecycleScope, so it is cancelled
        // with the activity. A null response aborts; otherwise redirectUri opens in whatever app
        // handles ACTION_VIEW.
        val linkToken = uri.getQueryParameter("linkToken") ?: return
        lifecycleScope.launch {
            val api = AppApi()
            val response = api.linkLineToken(linkToken) ?: return@launch
            val intent = Intent(ACTION_VIEW, Uri.parse(response.redirectUri))
            startActivity(intent)
        }
    }

    private fun linkBing(uri: Uri) {
        val authToken = uri.getQueryParameter("authToken") ?: return
        // Sends the web app to the Bing ready screen, carrying the token in the hash query.
        _webView.loadUrl(getString(R.string.entry_point) + "/#/external-services/bing/ready?authToken=${authToken}")
    }

    private fun linkAppUi(uri: Uri) {
        // getQueryParameter already decodes once, and URLDecoder decodes again. For example,
        // query=a%253D1 becomes a=1, so the route ends with ?a=1.
        val encodedQuery = uri.getQueryParameter("query")
        var decodedQuery: String? = null
        if (encodedQuery != null) {
            decodedQuery = URLDecoder.decode(encodedQuery, "UTF-8")
        }
        var path = uri.getQueryParameter("path")
        // An empty or missing path falls back to the root route /.
        if (path == "" || path == null) {
            path = "/"
        }
        _webView.loadUrl(getString(R.string.entry_point) + "#${path}?${decodedQuery}")
    }

    private fun linkCustomUrlScheme(uri: Uri) {
        val uriStr = uri.toString()
        val destinationStr = uriStr.split("://")[1]
        _webView.loadUrl(getString(R.string.entry_point) + "#${destinationStr}")
    }

    private fun registerJob() {
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(this, AppJobService::class.java)
        val jobInfo = JobInfo.Builder(jobId, componentName).apply {
            // Failed runs retry with linear backoff starting at 10 s. The job repeats hourly on
            // any network, persists across reboots and does not need charging.
            setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR)
            setPersisted(true)
            setPeriodic(60 * 60 * 1000)
            setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            setRequiresCharging(false)
        }
        jobScheduler.schedule(jobInfo.build())
    }

    /**
     * Public so other code can stop the hourly job.
     */
    fun cancelJob() {
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(jobId)
    }

    private fun handleNotification(bundle: Bundle) {
        // Prefers a ready-made notificationData query string. Otherwise it joins every extra as
        // key=value with &, so {type=a, roomId=3} gives type=a&roomId=3 in keySet order, and
        // non-string extras give null.
        val notificationData = bundle.getString(
            "notificationData",
            bundle.keySet().joinToString("&") { "$it=" + bundle.getString(it) })
        // The result is entry_point#/jump?<data>&from=notification.
        _webView.loadUrl(
            getString(R.string.entry_point) + "#/jump?" + notificationData + "&from=notification"
        )
        // A missing id or type is sent as an empty string.
        Analytics.trackEvent(
            EventName.UserOpenedNotification.eventName,
            TrackingPropertyGenerator.generateNotificationProperty(
                bundle.getString(NotificationKeys.NotificationId.key) ?: "",
                bundle.getString(NotificationKeys.Type.key) ?: ""
            )
        )
    }

    private fun saveOriginalUA(webView: WebView) {
        LocalStorage.saveFile(
            LocalStorageKeys.ORIGINAL_UA.key,
            webView.settings.userAgentString
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are dropped without reaching super; super only gets this code when
        // no callback is pending.
        if (requestCode == inputFileRequestCode) {
            if (filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            // Only the single Uri in dataString is returned. A cancelled pick or a missing Uri
            // yields null, which tells the WebView no file was chosen.
            val results =
                if (resultCode == Activity.RESULT_OK) {
                    data?.dataString?.let { arrayOf(Uri.parse(it)) }
                } else null
            filePathCallback?.onReceiveValue(results)
            // Cleared so the next chooser request starts fresh.
            filePathCallback = null
        }
    }

}
