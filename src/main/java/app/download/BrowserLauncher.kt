/*
 * Hands url to whichever app handles ACTION_VIEW for it.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.net.Uri

object BrowserLauncher {
    fun open(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
