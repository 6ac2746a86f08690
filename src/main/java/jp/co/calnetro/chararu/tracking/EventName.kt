/*
 * Maps each notification event to the snake_case string used as its name.
 */
package jp.co.calnetro.chararu.tracking

enum class EventName(val eventName: String) {
    UserReceivedNotification("user_received_notification"),
    UserOpenedNotification("user_opened_notification"),
}
