/*
 * Saves and reads whole strings as private files in the app's internal files directory, using the
 * Context stored in AppContext.
 */
package jp.co.calnetro.chararu

import android.content.Context
import java.io.File

class LocalStorage {
    companion object {
        fun saveFile(file: String, str: String) {
            val context = AppContext.getInstance()?.applicationContext
            // MODE_PRIVATE replaces any earlier content of the file.
            val os = context?.openFileOutput(file, Context.MODE_PRIVATE)

            // With a null Context the stream is null and nothing is written.
            os.use {
                it?.write(str.toByteArray())
            }
        }

        fun readFiles(file: String): String? {
            val context = AppContext.getInstance()?.applicationContext
            var content: String? = null

            // A file that does not exist gives null; otherwise the whole file is read as UTF-8
            // text.
            val targetFile = File(context?.filesDir, file)
            if (targetFile.exists()) {
                content = targetFile.readText()
            }

            return content
        }
    }
}
