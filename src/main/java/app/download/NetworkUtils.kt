/*
 * Queries the connectivity service on each call. No active network gives null, which is not equal
 * to TYPE_WIFI, so the answer is false.
 */
package app.download

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * True when the active network is Wi-Fi.
     */
    fun isWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }
}
