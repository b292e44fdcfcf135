/*
 * Logs under one shared tag, prefixing each message with the logger's own tag.
 */
package shared

import android.util.Log
import java.util.Locale

class AppSettings

class PlayLogger(@JvmField val tag: String) {
    fun info(format: String, vararg args: Any?) {
        if (Log.isLoggable("PlayCore", Log.INFO)) Log.i("PlayCore", format(tag, format, *args))
    }

    companion object {
        @JvmStatic
        fun format(tag: String, message: String, vararg args: Any?): String =
            "$tag : " + if (args.isEmpty()) message else String.format(Locale.US, message, *args)
    }
}
