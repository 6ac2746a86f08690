/*
 * Receives Firebase Cloud Messaging events: it stores each new device token in local storage, and
 * for each incoming notification payload it may build and post a system notification and then
 * always logs an analytics event. sendNotification downloads the icon and the optional attachment
 * image on the calling thread through getBitmapFromURL, then builds a notification that opens
 * MainActivity with the message data attached. Download failures are reported to Crashes, and the
 * notification is still shown without that image.
 */
package jp.co.calnetro.chararu

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import jp.co.calnetro.chararu.tracking.EventName
import jp.co.calnetro.chararu.tracking.TrackingPropertyGenerator

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // LocalStorage.saveFile reads its Context from AppContext, so the singleton must be set
        // before the token is saved.
        AppContext.onCreateApplication(this)
        LocalStorage.saveFile("deviceToken", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a notification payload.
        remoteMessage.notification?.let { notification ->
            val title = notification.title ?: return
            // A bare return inside the inline let leaves onMessageReceived itself, so a payload
            // without a title or body produces neither a notification nor an analytics event.
            val body = notification.body ?: return

            val attachmentImageUrl = remoteMessage.data["attachmentImageUrl"]
            val notificationImageUrl = remoteMessage.data["notificationImageUrl"]

            // The notification is posted only when notificationImageUrl is present, but the
            // analytics event below is tracked in either case.
            if (notificationImageUrl != null) {
                sendNotification(title, body, notificationImageUrl, attachmentImageUrl, remoteMessage.data)
            }

            // A missing notification id or type is sent as an empty string rather than skipping
            // the event.
            Analytics.trackEvent(
                EventName.UserReceivedNotification.eventName,
                TrackingPropertyGenerator.generateNotificationProperty(
                    remoteMessage.data[NotificationKeys.NotificationId.key] ?: "",
                    remoteMessage.data[NotificationKeys.Type.key] ?: ""
                )
            )
        }
    }

    private fun sendNotification(title: String, message: String, imageUrl: String, attachmentImageUrl: String?, data: Map<String, String>) {
        val intent = Intent(this, MainActivity::class.java)
        // The data map is flattened into one extra, for example {type=a, id=1} becomes
        // "type=a&id=1"; keys and values are joined as they are, without encoding.
        intent.putExtra(
            "notificationData",
            data.entries.map {
                "${it.key}=${it.value}"
            }.joinToString("&")
        )
        // Using the current uptime as the request code gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
        // notification.
        val pendingIntent = PendingIntent.getActivity(
            this,
            SystemClock.uptimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Either bitmap can be null, either from a caught IOException or from data that cannot be
        // decoded.
        val imageBitmap = getBitmapFromURL(imageUrl)
        val attachmentImageBitmap = if (attachmentImageUrl != null) getBitmapFromURL(attachmentImageUrl) else null

        val builder = NotificationCompat.Builder(this, MainActivity.remoteNotificationChannelId)
            .setSmallIcon(R.mipmap.notification)
            .setLargeIcon(imageBitmap)

        builder.setContentTitle(title)
        builder.setContentText(message)
        // The big-picture style is used only when the attachment image actually decoded; otherwise
        // the expanded view shows the full message text.
        builder.setStyle(
            if (attachmentImageBitmap != null) {
                NotificationCompat.BigPictureStyle()
                    .bigPicture(attachmentImageBitmap)
                    .setBigContentTitle(title)
                    .setSummaryText(message)
            } else {
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(message)
            }
        )
        builder.setContentIntent(pendingIntent)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManagerCompat = NotificationManagerCompat.from(
            applicationContext
        )
        // Taking the notification id from uptime means each message posts a new notification
        // instead of replacing the previous one.
        notificationManagerCompat.notify(
            SystemClock.uptimeMillis().toInt(),
            notification
        )
    }

    /**
     * Only IOException is caught here, and a response that is not an image makes decodeStream
     * return null.
     */
    private fun getBitmapFromURL(src: String): Bitmap? {
        return try {
            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()

            BitmapFactory.decodeStream(connection.inputStream)
        } catch (exception: IOException) {
            // The failing URL is attached as the "src" property of the Crashes report.
            Crashes.trackError(exception,
                mapOf(Pair("src", src)),
                emptyList())

            null
        }
    }
}
