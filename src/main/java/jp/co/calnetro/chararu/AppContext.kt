/*
 * Holds one process-wide application Context in a companion singleton; onCreateApplication must
 * run before getInstance, which throws when nothing is set, and each call replaces the stored
 * instance.
 */
package jp.co.calnetro.chararu

import android.content.Context

class AppContext private constructor(private val appContext: Context) {
    /**
     * Reads the Context of the current singleton instance rather than the one passed to this
     * object's constructor.
     */
    val applicationContext: Context?
        get() = instance?.appContext

    companion object {
        private var instance: AppContext? = null

        fun getInstance(): AppContext? {
            if (instance == null) {
                throw RuntimeException("AppContext should be initialized!")
            }
            return instance
        }

        fun onCreateApplication(applicationContext: Context) {
            AppContext.instance = AppContext(applicationContext)
        }
    }
}
