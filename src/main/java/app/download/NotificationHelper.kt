/*
 * Wraps NotificationManager for the update notices. Each showNotification builds a low-importance
 * notice on one channel that cancels itself when tapped, and posts it under the caller's id.
 */
package app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Posts the APK update notices. A notice with the id of an earlier one replaces it.
 */
class NotificationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showNotification(title: String, text: String, id: Int, pendingIntent: PendingIntent?) {
        // Channels exist only from API 26 on. Creating the same channel id on every call still
        // leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "APK更新", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
        manager.notify(id, notification)
    }

    private companion object {
        const val CHANNEL_ID = "apk_update"
    }
}
