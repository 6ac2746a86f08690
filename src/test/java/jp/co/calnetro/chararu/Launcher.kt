package jp.co.calnetro.chararu

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.provider.FirebaseInitProvider
import java.net.URI
import jp.co.calnetro.chararu.stubs.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android does, doing the host's part and no more: Firebase's init provider,
 * the stand-in API server, MainActivity (with a deep link as its data when one is given), the main
 * looper. Prints what the app did. Run: mvn test -Dtest=Launcher [-Duri=<deep link>]
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        // The server is started before the activity, so the app's first calls reach it. The
        // finally block frees the port even if launching throws.
        val server = startServer()
        try {
            // The web page signs in and hands the tokens to the app through the bridge
            val activity = launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
            val (accessToken, refreshToken) = server.signIn("account-1")
            activity.bridge.registerAccessToken(accessToken)
            activity.bridge.registerRefreshToken(refreshToken)
            report(activity)

            // An empty -Duri is treated as no deep link.
            System.getProperty("uri")?.takeIf { it.isNotEmpty() }?.let {
                report(launch(Intent(Intent.ACTION_VIEW, Uri.parse(it))), waitForActivity = true)
            }
        } finally {
            server.stop()
        }
    }

    private fun report(activity: MainActivity, waitForActivity: Boolean = false) {
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        // Draining the queue here leaves only later starts for await to find.
        val started = activity.startedActivities().toMutableList()
        // A deep link may open a page once the API has answered
        if (waitForActivity) await { shadowOf(activity).nextStartedActivity }?.let { started += it }
        started.forEach { println("Started activity: ${it.action} ${it.dataString ?: ""}") }
    }
}

fun startServer() = ApiServer(URI(RuntimeEnvironment.getApplication().getString(R.string.api_end_point)).port)

fun launch(intent: Intent): MainActivity {
    // Android creates content providers before any activity, but Robolectric does not. This runs
    // Firebase's provider for each launch.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // Work the activity posted while starting runs before the activity is handed back.
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

val MainActivity.webView: WebView get() = findViewById(R.id.webview)

/** The activities that this one has started since the last call. */
fun MainActivity.startedActivities() = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/**
 * The page calls the bridge under the name "WebView". The cast throws if nothing, or something
 * else, is registered under it.
 */
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("WebView") as WebAppInterface

/** Lets the main looper run until [value] gives non-null, for five seconds at most. */
fun <T> await(value: () -> T?): T? {
    // 100 rounds of 50 ms is about five seconds. value is checked after each idle and before
    // sleeping.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(50)
    }
    return null
}
