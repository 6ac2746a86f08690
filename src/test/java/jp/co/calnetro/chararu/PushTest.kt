/*
 * Robolectric tests of push notifications: storing a new device token, turning a Firebase message
 * into a posted notification, and opening MainActivity from one. Analytics are observed by adding
 * a listener to App Center's private channel through reflection, after MainActivity has started
 * the SDK. Images for notifications are served by a throwaway local HTTP server.
 */
package jp.co.calnetro.chararu

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.ingestion.models.EventLog
import com.microsoft.appcenter.channel.AbstractChannelListener
import com.microsoft.appcenter.channel.Channel
import com.microsoft.appcenter.ingestion.models.Log
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The names of the events that the app tracks from now on. */
    private fun trackedEvents(): List<String> {
        // The listener may run on another thread while the test reads the list, hence the
        // copy-on-write list. Only EventLog names are kept, and only events prepared after the
        // listener is added.
        val events = CopyOnWriteArrayList<String>()
        ReflectionHelpers.getField<Channel>(AppCenter.getInstance(), "mChannel").addListener(object : AbstractChannelListener() {
            override fun onPreparingLog(log: Log, groupName: String) {
                if (log is EventLog) events += log.name
            }
        })
        return events
    }

    @Test
    fun newTokenInAFreshProcessIsStoredAsTheDeviceToken() {
        // Clearing the static AppContext instance imitates a process in which MainActivity never
        // ran. The token must still reach LocalStorage.
        ReflectionHelpers.setStaticField(AppContext::class.java, "instance", null)
        Robolectric.setupService(AppFirebaseMessagingService::class.java).onNewToken("device-2")
        assertEquals("device-2", LocalStorage.readFiles("deviceToken"))
    }

    @Test
    fun messageIsPostedAsANotificationWithItsImages() {
        launch(Intent(app, MainActivity::class.java))
        val events = trackedEvents()
        // Port 0 lets the system choose a free port.
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        images.createContext("/") { // a blank image
            // A length of 0 tells HttpServer to send the body chunked, so the PNG's size doesn't
            // need to be known in advance.
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, body) }
        }
        images.start()
        val imageUrl = "http://127.0.0.1:${images.address.port}/image.png"
        val service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        fun receive(vararg data: Pair<String, String>): Notification? {
            val bundle = Bundle()
            (data.toList() + listOf("gcm.n.e" to "1", "gcm.n.title" to "Title", "gcm.n.body" to "Body")).forEach { bundle.putString(it.first, it.second) }
            // Cancelling first means singleOrNull sees only what this message posted.
            notificationManager.cancelAll()
            SystemClock.sleep(1000) // time passes between messages
            service.onMessageReceived(RemoteMessage(bundle))
            return shadowOf(notificationManager).allNotifications.singleOrNull()
        }

        val data = arrayOf("notificationImageUrl" to imageUrl, "attachmentImageUrl" to imageUrl, "notificationId" to "n1", "type" to "chat")
        val notification = receive(*data)!!
        assertEquals("REMOTE_NOTIFICATION", notification.channelId)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.getLargeIcon())
        // An attachmentImageUrl gives BigPictureStyle, and notificationImageUrl supplies the large
        // icon.
        assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        val notificationData = data.map { "${it.first}=${it.second}" }.toSet()
        // notificationData is the message's data pairs as key=value joined by "&". The Firebase
        // keys are left out, and the order isn't fixed, so the check compares sets.
        assertEquals(notificationData, opens.getStringExtra("notificationData")!!.split("&").toSet())
        assertEquals(listOf("user_received_notification"), await { events.takeIf { it.isNotEmpty() } })

        val withoutAttachment = receive("notificationImageUrl" to imageUrl, "notificationId" to "n2")!!
        // Without an attachment the style falls back to BigTextStyle.
        assertEquals(Notification.BigTextStyle::class.java.name, withoutAttachment.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNotNull(withoutAttachment.getLargeIcon())
        // The first notification still opens its own data
        assertEquals(notificationData, shadowOf(notification.contentIntent).savedIntent.getStringExtra("notificationData")!!.split("&").toSet())
        // Without notificationImageUrl, no single notification is left to find.
        assertEquals(null, receive("notificationId" to "n3"))
        images.stop(0)
    }

    @Test
    fun openingFromANotificationLoadsTheJumpRoute() {
        launch(Intent(app, MainActivity::class.java))
        val events = trackedEvents()
        val fromPush = launch(Intent(app, MainActivity::class.java).putExtra("notificationData", "notificationId=n1&type=chat"))
        // notificationData is placed as it is after /jump? and from=notification is appended. The
        // open is tracked as its own event.
        assertEquals("https://app.example#/jump?notificationId=n1&type=chat&from=notification", shadowOf(fromPush.webView).lastLoadedUrl)
        assertEquals(listOf("user_opened_notification"), await { events.takeIf { it.isNotEmpty() } })

        val plain = launch(Intent(app, MainActivity::class.java).putExtra("roomId", "r1").putExtra("type", "chat"))
        val url = shadowOf(plain.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://app.example#/jump?") && url.endsWith("&from=notification"))
        // Without notificationData, the intent's string extras become the query in no fixed order,
        // so they are compared as a set.
        assertEquals(setOf("roomId=r1", "type=chat"), url.substringAfter("?").removeSuffix("&from=notification").split("&").toSet())
    }
}
