/*
 * Bundle keys for notification extras; each constant holds its string key.
 */
package jp.co.calnetro.chararu

enum class NotificationKeys(val key: String) {
    NotificationId("notificationId"),
    AnnouncementId("announcementId"),
    RoomId("roomId"),
    MessageId("messageId"),
    Type("type")
}
