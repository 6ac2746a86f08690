/*
 * Robolectric tests of MainActivity on its own, with no server: what launching loads and
 * schedules, how deep links map to routes of the web app, which URLs leave the WebView, the file
 * chooser, the bridge's stored values and system actions, and the back key. Each activity comes
 * from launch, which runs Firebase's init provider, sets the activity up and idles the main
 * looper, so the WebView's lastLoadedUrl is already final. Several tests first drain
 * startedActivities so that later assertions only see the intents their own calls started.
 */
package jp.co.calnetro.chararu

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.webkit.WebSettings
import android.widget.TextView
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun launchLoadsTheWebAppAndSchedulesTheFeedCheck() {
        val activity = launch(Intent(app, MainActivity::class.java))

        assertEquals("https://app.example", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(MainActivity.userAgent, activity.webView.settings.userAgentString)
        // The WebView runs with the app's own user agent, while the bridge still hands the page
        // the system default.
        assertEquals(WebSettings.getDefaultUserAgent(app), activity.bridge.requestOriginalUserAgent())

        val notificationManager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notificationManager.getNotificationChannel("NOTIFICATION_FEED_UPDATE"))
        assertNotNull(notificationManager.getNotificationChannel("REMOTE_NOTIFICATION"))

        val jobScheduler = app.getSystemService(JobScheduler::class.java)
        // The feed check is job id 1. It runs every 60 * 60 * 1000 = 3,600,000 ms, which is
        // hourly, and is persisted so it survives a reboot.
        val job = jobScheduler.getPendingJob(1)!!
        assertEquals(AppJobService::class.java.name, job.service.className)
        assertEquals(60 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)

        activity.cancelJob()
        assertTrue(jobScheduler.allPendingJobs.isEmpty())
    }

    /**
     * Each call launches a fresh activity with a VIEW intent for uri and returns the URL its
     * WebView loaded.
     */
    private fun loadedFor(uri: String) =
        shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).webView).lastLoadedUrl

    @Test
    fun deepLinksLoadTheirWebRoutes() {
        // bingqr on a trial host keeps authToken and goes to the bing ready route, which starts
        // with "/#/".
        assertEquals(
            "https://app.example/#/external-services/bing/ready?authToken=T",
            loadedFor("https://trial.app.example/bingqr?authToken=T")
        )
        // openAppUI joins path and the decoded query after "#" with no slash before it. Here
        // a%3D1%26b%3D2 decodes to a=1&b=2.
        assertEquals(
            "https://app.example#/p?a=1&b=2",
            loadedFor("https://trial-int.app.example/openAppUI?path=/p&query=a%3D1%26b%3D2")
        )
        // A missing path becomes "/".
        assertEquals("https://app.example#/?a=1", loadedFor("https://trial-dev.app.example/openAppUI?query=a%3D1"))
        // For the custom scheme, host and path go after "#" as they are.
        assertEquals("https://app.example#x/y", loadedFor("chararu://x/y"))
        // A host that isn't recognized falls back to the bare web app URL.
        assertEquals("https://app.example", loadedFor("https://elsewhere.example/bingqr?authToken=T"))
    }

    @Test
    fun externalLinksOpenOutsideTheWebView() {
        val activity = launch(Intent(app, MainActivity::class.java))
        val client = shadowOf(activity.webView).webViewClient
        activity.startedActivities()

        // mailto links and hosts other than the web app's own return true and are opened with
        // ACTION_VIEW outside the WebView. The app's own URLs return false and stay inside it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:support@app.example"))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.bing.com/search"))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://app.example/#/home"))
        assertEquals(
            setOf(Intent.ACTION_VIEW to "mailto:support@app.example", Intent.ACTION_VIEW to "https://www.bing.com/search"),
            activity.startedActivities().map { it.action to it.dataString }.toSet()
        )

        // No app to send mail with
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, Robolectric fails the start because nothing resolves the
        // intent. The client still reports the URL as handled and shows a dialog instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:support@app.example"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("お問い合わせにはメールアプリのインストールが必要です", dialog.findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun fileChooserHandsThePickedImageToThePage() {
        val activity = launch(Intent(app, MainActivity::class.java))
        val picked = mutableListOf<Array<Uri>?>()
        val chromeClient = shadowOf(activity.webView).webChromeClient

        // Both rounds return the same content Uri, which shows that a cancel discards the data.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            // Passing null file-chooser params is accepted. Each call starts a new GET_CONTENT
            // request for images with request code 101.
            assertTrue(chromeClient.onShowFileChooser(activity.webView, { picked += it }, null))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            assertEquals("image/*", request.intent.type)
            assertEquals(101, request.requestCode)
            shadowOf(activity).receiveResult(request.intent, result, Intent().setData(Uri.parse("content://media/1")))
        }
        assertEquals(listOf(Uri.parse("content://media/1")), picked[0]!!.toList())
        // On RESULT_CANCELED the page's callback gets null, not an empty array.
        assertNull(picked[1])
    }

    @Test
    fun bridgeGivesBackWhatThePageRegistered() {
        val bridge = launch(Intent(app, MainActivity::class.java)).bridge
        // A key that was never registered reads back as an empty string, not null.
        assertEquals("", bridge.requestAuthPrivateKey())

        bridge.registerAuthPrivateKey("private")
        bridge.registerAuthPublicKey("public")
        bridge.registerAuthCalnetroId("calnetro-1")
        bridge.setChararuVersion("3.0.0")
        assertEquals("private", bridge.requestAuthPrivateKey())
        assertEquals("public", bridge.requestAuthPublicKey())
        assertEquals("calnetro-1", bridge.requestAuthCalnetroId())
        assertEquals("3.0.0", bridge.requestChararuVersion())
    }

    @Test
    fun bridgeActionsReachTheSystem() {
        val activity = launch(Intent(app, MainActivity::class.java))
        val bridge = activity.bridge
        activity.startedActivities()

        bridge.openPushSetting()
        val settings = activity.startedActivities().single()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))

        bridge.openExternalLinks("https://www.sample-app.example/terms")
        val link = activity.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW to "https://www.sample-app.example/terms", link.action to link.dataString)

        // An empty clipboard gives an empty string.
        assertEquals("", bridge.requestPasteString())
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "copied"))
        assertEquals("copied", bridge.requestPasteString())

        // The title and url from the JSON are joined with a newline into EXTRA_TEXT of a send
        // intent, and that intent is wrapped in a chooser.
        bridge.shareContentToOtherPlatform("""{"title":"わたしのキャラ","url":"https://app.example/c/1"}""")
        val chooser = activity.startedActivities().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("わたしのキャラ\nhttps://app.example/c/1", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Malformed JSON is not caught: JSONException propagates out of the bridge method.
        assertThrows(JSONException::class.java) { bridge.shareContentToOtherPlatform("{title") }

        assertEquals(Build.VERSION.RELEASE, bridge.requestOsVersion())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, bridge.requestNativeAppVersion())
    }

    @Test
    fun backKeyDoesNotNavigate() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("chararu://home")))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
        assertEquals("https://app.example#home", shadowOf(activity.webView).lastLoadedUrl)
    }
}
