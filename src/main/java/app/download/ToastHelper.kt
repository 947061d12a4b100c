/*
 * Shows a Toast at once with the caller's text and Toast length constant.
 */
package app.download

import android.content.Context
import android.widget.Toast

object ToastHelper {
    fun show(context: Context, message: String, length: Int) {
        Toast.makeText(context, message, length).show()
    }
}
