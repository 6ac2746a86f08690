/*
 * Moshi body that AppApi.registerDevice builds with notificationFormat set to "fcm".
 */
package jp.co.calnetro.chararu.api

data class RequestDeviceData (
    val notificationFormat : String,
    val accountId : String,
    val deviceToken : String
)
