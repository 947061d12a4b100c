/*
 * Logs to Logcat under one tag; error writes out the elements of an array.
 */
package app.download

import android.util.Log

object Logger {
    private const val TAG = "ScoreApp"

    fun info(msg: Any?) {
        Log.i(TAG, "$msg")
    }

    fun error(msg: Any?) {
        Log.e(TAG, if (msg is Array<*>) msg.contentToString() else "$msg")
    }
}
