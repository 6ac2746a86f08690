package jp.co.calnetro.chararu

import android.app.Activity
import androidx.core.app.ShareCompat

object SharingChooser {

    fun openSharingChooser(activity: Activity, text: String, url: String?) {
        ShareCompat.IntentBuilder.from(activity)
            .setSubject("【キャラる】わたしのAIキャラクターと話してみて！")
            .setText(text)
            .setType("text/plain")
            .startChooser()
    }
}
