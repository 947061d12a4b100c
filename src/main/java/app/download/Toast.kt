/*
 * Shows any value as a toast, turning null into the text "null".
 */
package app.download

import android.content.Context
import android.widget.Toast

fun <T> Context.showToast(msg: T?, length: Int = Toast.LENGTH_SHORT) = synchronized(this) {
    val message = if (msg != null) "$msg" else "null"
    ToastHelper.show(this, message, length)
}
