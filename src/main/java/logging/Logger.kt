/*
 * Sends error messages to Android's log at error level, under the tag the caller gives.
 */
package logging

import android.util.Log

/** Writes the app's messages to Android's log. */
object Logger {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
