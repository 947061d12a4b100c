/*
 * Starts mail and QQ apps by intent. Both public calls go through start, which turns a missing
 * handler into false instead of a crash.
 */
package app.download

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object ContactHelper {
    /**
     * Opens a mail app at the address. False when no app takes mailto:.
     */
    fun sendEmail(context: Context, email: String): Boolean =
            start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))

    /**
     * Opens QQ at the group of groupKey when it is given, else at a chat with qqNum. False when QQ
     * is not installed.
     */
    fun feedbackByQQ(context: Context, qqNum: String, groupKey: String?): Boolean {
        // With a group key, the QQ group link is percent-encoded and carried as the url parameter
        // of the open-SDK scheme. Without one, a one-to-one chat opens for qqNum.
        val url = if (groupKey != null) {
            "mqqopensdkapi://bizAgent/qm/qr?url=" + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=$groupKey")
        } else {
            "mqqwpa://im/chat?chat_type=wpa&uin=$qqNum"
        }
        return start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Logger.error(e)
        false
    }
}
