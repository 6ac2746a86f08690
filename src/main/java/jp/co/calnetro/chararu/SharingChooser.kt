/*
 * Opens the system share sheet with a fixed subject and plain text, adding the URL on a new line
 * when one is given.
 */
package jp.co.calnetro.chararu

import android.app.Activity
import androidx.core.app.ShareCompat

object SharingChooser {

    fun openSharingChooser(activity: Activity, text: String, url: String?) {
        ShareCompat.IntentBuilder.from(activity)
            .setSubject("【キャラる】わたしのAIキャラクターと話してみて！")
            .setText(if (url != null) "$text\n$url" else text)
            .setType("text/plain")
            .startChooser()
    }
}
