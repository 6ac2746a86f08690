/*
 * Response holding the device registration ID returned by the server.
 */
package jp.co.calnetro.chararu.api

data class ResponseDeviceData (
    var deviceRegistrationId: String
)
