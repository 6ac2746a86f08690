/*
 * Handles file-input requests from the WebView by opening the system picker for openable images
 * and storing the WebView's callback on MainActivity, which receives the picker result under
 * inputFileRequestCode.
 */
package jp.co.calnetro.chararu

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class AppWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Any callback still waiting gets null first, which cancels its request before the new one
        // takes its place.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"

        activity.startActivityForResult(intent, activity.inputFileRequestCode)

        // Returning true tells the WebView that the callback will be answered later.
        return true
    }
}
