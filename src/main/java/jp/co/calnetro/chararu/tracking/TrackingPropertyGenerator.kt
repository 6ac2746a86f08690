/*
 * Builds an App Center EventProperties object that carries a notification's id and type under
 * fixed snake_case keys, ready to attach to a tracked analytics event.
 */
package jp.co.calnetro.chararu.tracking

import com.microsoft.appcenter.analytics.EventProperties

object TrackingPropertyGenerator {
    fun generateNotificationProperty(
        notificationId: String,
        notificationType: String
    ): EventProperties {
        val event = EventProperties()
        event.set("notification_id", notificationId)
        event.set("notification_type", notificationType)
        return event
    }
}
