/*
 * Writes messages at error level to the Android log, under the tag ErrorLogger or Validation.
 */
package unnamed

import android.util.Log

object ErrorLogger {
    @JvmStatic
    fun report(message: String) {
        Log.e("ErrorLogger", message)
    }
}

object Validation {
    @JvmStatic
    fun error(message: String) {
        Log.e("Validation", message)
    }
}
