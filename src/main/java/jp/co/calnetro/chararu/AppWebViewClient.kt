/*
 * Decides which navigations leave the WebView: both shouldOverrideUrlLoading overloads pass the
 * URL to handleLoading, which sends mailto links and a fixed list of site prefixes to an external
 * app through ACTION_VIEW and lets every other URL load inside the WebView.
 */
package jp.co.calnetro.chararu

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleLoading(view, request.url.toString())
    }

    private fun openExternalApplication(url: String): Boolean {
        // Matching is by plain string prefix, so any path under these origins matches, but a
        // different scheme or subdomain does not.
        return listOf(
            "mailto:",
            "https://www.sample-app.example/",
            "https://fwlink.sample-app.example/line_aclink",
            "https://www.microsoft.com/",
            "https://privacy.microsoft.com/",
            "https://www.bing.com/"
        ).any { url.startsWith(it) }
    }

    private fun handleLoading(view: WebView, url: String): Boolean {
        if (openExternalApplication(url)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                MaterialAlertDialogBuilder(activity, R.style.Theme_MyApplication_AlertDialog)
                    .setMessage("お問い合わせにはメールアプリのインストールが必要です")
                    .setPositiveButton("OK", null)
                    .create()
                    .show()
            }

            // True stops the WebView from loading the URL itself, whether or not the external
            // launch succeeded.
            return true
        }

        // False lets the WebView load the URL normally.
        return false
    }
}
