/*
 * Robolectric tests of how the app talks to the local ApiServer, through the page's WebView
 * bridge, the Firebase messaging service, the scheduled job service and AppApi. JUnit builds a new
 * instance for each test, so the field initializers give every test its own server, activity and
 * token pair. Each test signs in through the bridge the way the page would, triggers the app, and
 * then checks what the server recorded or what the app started or posted. The server is stopped
 * after every test.
 */
package jp.co.calnetro.chararu

import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import jp.co.calnetro.chararu.api.AppApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = startServer()
    private val activity = launch(Intent(app, MainActivity::class.java))
    /**
     * An (access, refresh) pair that the server issued for account-1. The access token is
     * JWT-shaped, with the account as its sub.
     */
    private val tokens = server.signIn("account-1")

    @After
    fun stopServer() = server.stop()

    /**
     * The default argument lets a test register an unreadable access token while keeping the real
     * refresh token.
     */
    private fun signIn(accessToken: String = tokens.first) {
        activity.bridge.registerAccessToken(accessToken)
        activity.bridge.registerRefreshToken(tokens.second)
        activity.bridge.registerAuthPolicy("B2C_1A_signin")
        activity.bridge.registerAuthScope("openid offline_access")
    }

    @Test
    fun registerDeviceSendsTheTokenOfTheAccount() {
        // The device token has to be known before registerDevice can send it.
        Robolectric.setupService(AppFirebaseMessagingService::class.java).onNewToken("device-1")
        signIn("not-a-jwt")
        activity.bridge.registerDevice()
        signIn()
        activity.bridge.registerDevice()

        // Registration happens asynchronously, so await keeps idling the main looper until the
        // server has recorded a request, for five seconds at most.
        val registration = await { server.registrations.firstOrNull() }!!
        assertEquals("fcm", registration.getString("notificationFormat"))
        assertEquals("account-1", registration.getString("accountId"))
        assertEquals("device-1", registration.getString("deviceToken"))
        // The registration route doesn't require sign-in, so a request made with "not-a-jwt" would
        // have been recorded here. A count of one shows that the app sent nothing for it.
        assertEquals(1, server.registrations.size)
    }

    @Test
    fun lineLinkOpensTheRedirectThatTheServerComputed() {
        signIn()
        val withoutToken = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://aclink.app.example/line")))
        assertTrue(withoutToken.startedActivities().none { it.action == Intent.ACTION_VIEW })
        // No nonce means the app never called the link-token route when linkToken was missing.
        assertTrue(server.nonces.isEmpty())

        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://aclink.app.example/line?linkToken=LT1")))
        val opened = await { shadowOf(link).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }!!
        // The server encodes LT1 unchanged and adds the nonce it stored for account-1. The app has
        // to open that redirect exactly as it was given.
        assertEquals(
            "https://access.line.me/dialog/bot/accountLink?linkToken=LT1&nonce=${server.nonces["account-1"]}",
            opened.dataString
        )
    }

    private fun runFeedCheck() {
        val service = Robolectric.setupService(AppJobService::class.java)
        // Job id 1 is the id that MainActivity schedules the feed check under. The other arguments
        // are left empty.
        val params = JobParameters(null, null, 1, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        // True means the work continues after onStartJob returns. takeIf turns a false
        // isJobFinished into null, so await keeps polling until jobFinished has been called.
        assertTrue(service.onStartJob(params))
        assertNotNull(await { shadowOf(service).isJobFinished.takeIf { it } })
    }

    @Test
    fun feedCheckNotifiesOnlyWhenTheTimelineHasNewItems() {
        signIn()
        server.addTimelineItem("chara-1", "feed-1")
        server.addTimelineItem("chara-1", "feed-2")
        activity.bridge.registerCharaId("chara-1")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // The timeline is [feed-1, feed-2]. The server counts 2 - 1 - 1 = 0 new items after
        // feed-2, so nothing is posted.
        activity.bridge.registerLatestFeedId("feed-2")
        runFeedCheck()
        assertTrue(notifications.allNotifications.isEmpty())

        // After feed-1 the count is 2 - 0 - 1 = 1, so notification id 1 is posted.
        activity.bridge.registerLatestFeedId("feed-1")
        runFeedCheck()
        val notification = notifications.getNotification(1)
        assertEquals("NOTIFICATION_FEED_UPDATE", notification.channelId)
        assertEquals(app.getString(R.string.feed_update_content_title), notification.extras.getString("android.title"))
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        signIn()
        server.expire(tokens.first)
        server.addTimelineItem("chara-1", "feed-1")
        activity.bridge.registerCharaId("chara-1")
        // "unknown" isn't in the timeline, so indexOf gives -1 and the count is 1 - (-1) - 1 = 1.
        activity.bridge.registerLatestFeedId("unknown")

        // The first call gets 401. The app then refreshes, which spends the old refresh token,
        // stores the new pair and retries.
        assertTrue(AppApi().fetchFeedNotifications())
        val accessToken = LocalStorage.readFiles("accessToken")!!
        assertEquals("account-1", server.accountOf(accessToken))
        assertNotEquals(tokens.second, LocalStorage.readFiles("refreshToken"))

        // The old refresh token was spent: with it, refreshing fails once and so does the call
        server.expire(accessToken)
        activity.bridge.registerRefreshToken(tokens.second)
        val tokenRequests = server.tokenRequests.get()
        assertFalse(AppApi().fetchFeedNotifications())
        // The spent token gets 400 invalid_grant. Exactly one more token request shows that the
        // app tries one refresh and then gives up with false.
        assertEquals(tokenRequests + 1, server.tokenRequests.get())
    }
}
