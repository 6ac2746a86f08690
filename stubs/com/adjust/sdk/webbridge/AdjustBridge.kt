// Stand-in for AdjustBridge of com.adjust.sdk:adjust-android-webbridge, which no registry here serves.
// The real bridge lets the web page call Adjust's SDK through the WebView; this one only holds the
// WebView between registerAndGetInstance and unregister.
package com.adjust.sdk.webbridge

import android.app.Application
import android.webkit.WebView

object AdjustBridge {
    var webView: WebView? = null
        private set

    fun registerAndGetInstance(application: Application, webView: WebView): AdjustBridge {
        this.webView = webView
        return this
    }

    fun unregister() {
        webView = null
    }
}
