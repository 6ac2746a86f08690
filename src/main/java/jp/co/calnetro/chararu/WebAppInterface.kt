/*
 * Lets JavaScript in a WebView call into the app through methods marked @JavascriptInterface. Most
 * methods save a string in LocalStorage under a fixed key, or read one back, using an empty string
 * when nothing is returned. Others open system screens, read the clipboard, or start device
 * registration through AppApi. AppApi later reads the access token, chara id and latest feed id
 * saved here. So registerAccessToken must run before registerDevice does anything, and
 * registerCharaId and registerLatestFeedId must run before feed checks can succeed.
 */
package jp.co.calnetro.chararu

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface

import jp.co.calnetro.chararu.api.AppApi

import org.json.JSONException
import org.json.JSONObject

/**
 * mContext is used both to start activities and to read the package name and uid. Sharing needs it
 * to be an Activity.
 */
class WebAppInterface(private val mContext: Context) {

    @JavascriptInterface
    fun openPushSetting() {
        val intent = Intent()
        // This opens the system notification settings for this app.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

        // The older "app_package"/"app_uid" extras and the android.provider extra are all set, so
        // the settings screen can find the package on platform versions that read either form.
        intent.putExtra("app_package", mContext.packageName)
        intent.putExtra("app_uid", mContext.applicationInfo.uid)
        intent.putExtra("android.provider.extra.APP_PACKAGE", mContext.packageName)
        mContext.startActivity(intent)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun registerDevice() {
        // Devicetoken, AccessToken
        val api = AppApi()
        // Nothing happens without a stored access token. AppApi also stops quietly when no
        // "deviceToken" is stored or no account id can be read from the token.
        LocalStorage.readFiles("accessToken")?.let { accessToken ->
            api.registerDevice(accessToken)
        }
    }

    @JavascriptInterface
    fun registerAuthPrivateKey(key: String) {
        // requestAuthPrivateKey reads the same literal "authPrivate" key, so both must be changed
        // together.
        LocalStorage.saveFile("authPrivate", key)
    }

    @JavascriptInterface
    fun requestAuthPrivateKey(): String {
        return LocalStorage.readFiles("authPrivate") ?: ""
    }

    @JavascriptInterface
    fun registerAuthPublicKey(key: String) {
        LocalStorage.saveFile(LocalStorageKeys.PUBLIC_KEY.key, key)
    }

    @JavascriptInterface
    fun requestAuthPublicKey(): String {
        return LocalStorage.readFiles(LocalStorageKeys.PUBLIC_KEY.key) ?: ""
    }

    @JavascriptInterface
    fun registerAuthCalnetroId(key: String) {
        LocalStorage.saveFile(LocalStorageKeys.CALNETRO_ID.key, key)
    }

    @JavascriptInterface
    fun requestAuthCalnetroId(): String {
        return LocalStorage.readFiles(LocalStorageKeys.CALNETRO_ID.key) ?: ""
    }

    @JavascriptInterface
    fun requestOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JavascriptInterface
    fun setChararuVersion(value: String) {
        LocalStorage.saveFile("chararuVersion", value)
    }

    @JavascriptInterface
    fun requestChararuVersion(): String {
        return LocalStorage.readFiles("chararuVersion") ?: ""
    }

    @JavascriptInterface
    fun registerCharaName(value: String) {
        LocalStorage.saveFile("charaName", value)
    }

    @JavascriptInterface
    fun registerAuthScope(value: String) {
        LocalStorage.saveFile("authScope", value)
    }

    @JavascriptInterface
    fun registerAccessToken(value: String) {
        // AppApi reads this value as the bearer token for registerDevice, linkLineToken and
        // fetchFeedNotifications.
        LocalStorage.saveFile("accessToken", value)
    }

    @JavascriptInterface
    fun registerRefreshToken(value: String) {
        LocalStorage.saveFile("refreshToken", value)
    }

    @JavascriptInterface
    fun registerAuthPolicy(value: String) {
        LocalStorage.saveFile("authPolicy", value)
    }

    @JavascriptInterface
    fun registerLatestFeedId(value: String) {
        // fetchFeedNotifications sends this id with charaId and returns false unless both are
        // stored.
        LocalStorage.saveFile("latestFeedId", value)
    }

    @JavascriptInterface
    fun registerCharaId(value: String) {
        LocalStorage.saveFile("charaId", value)
    }

    @JavascriptInterface
    fun openExternalLinks(uri: String) {
        // Uri.parse does not validate the string. ACTION_VIEW lets the system choose a handler,
        // and startActivity throws ActivityNotFoundException if none exists.
        val currentUri = Uri.parse(uri)
        mContext.startActivity(Intent(Intent.ACTION_VIEW, currentUri))
    }

    @JavascriptInterface
    fun registerAccountId(value: String) {
        LocalStorage.saveFile("accountId", value)
    }

    @JavascriptInterface
    fun requestOriginalUserAgent(): String {
        return LocalStorage.readFiles(LocalStorageKeys.ORIGINAL_UA.key) ?: ""
    }

    @JavascriptInterface
    fun requestPasteString(): String {
        val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val data = clipboard.primaryClip
        // Only the first clip item is read. A missing clip, or an item with no text (for example a
        // URI-only clip), yields an empty string.
        val item = data?.getItemAt(0)
        return item?.text?.toString() ?: ""
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun shareContentToOtherPlatform(value: String) {
        // Malformed JSON, or a missing "title", throws JSONException back to the script. "url" is
        // optional and is passed as null when absent.
        val jsonObject = JSONObject(value)
        val activity = mContext as? Activity
        // With a non-Activity context the share request is dropped silently.
        if(activity != null) {
            SharingChooser.openSharingChooser(activity, jsonObject.getString("title"),
                if (jsonObject.has("url"))
                    jsonObject.getString("url")
                else null
            )
        }
    }

    @JavascriptInterface
    fun requestNativeAppVersion(): String {
        // This is a fixed literal, so it must be edited by hand to match each release.
        return "2.1.1"
    }
}
