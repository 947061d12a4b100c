/*
 * Bridges the share SDK for Flutter. share builds a ShareAction that offers WEIXIN and QQ,
 * attaches a link, an image or plain text, and opens the picker. signIn asks the SDK for a
 * platform profile and answers a MethodChannel.Result. Both turn the SDK's three callbacks into a
 * single outcome.
 */
package app.download

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import io.flutter.plugin.common.MethodChannel
import java.io.File

object ShareHelper {
    /**
     * Shares a web link (title, text, the image as its picture) when url is given, else the image
     * when imgPath is given, else the text. callback gets true once the share is done, false on an
     * error or a cancel.
     */
    fun share(activity: Activity, title: String, text: String, imgPath: String?, url: String?, callback: (Boolean) -> Unit) {
        // The image is built first because it serves either as the link's thumbnail or as the
        // shared media itself.
        val image = imgPath?.let { UMImage(activity, File(it)) }
        val action = ShareAction(activity).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ)
        // The order of the branches sets priority: url wins even when an image is also given, so
        // url plus imgPath sends a link with the image as its thumb.
        when {
            url != null -> action.withMedia(UMWeb(url).apply {
                this.title = title
                description = text
                thumb = image
            })
            image != null -> action.withMedia(image)
            else -> action.withText(text)
        }
        action.setCallback(object : UMShareListener {
            override fun onResult(platform: SHARE_MEDIA) = callback(true)

            override fun onError(platform: SHARE_MEDIA, t: Throwable) = callback(false)

            override fun onCancel(platform: SHARE_MEDIA) = callback(false)
        }).open()
    }

    /**
     * Answers result once: the user's profile on that platform, or the error or cancel.
     */
    fun signIn(activity: Activity, platform: SHARE_MEDIA, result: MethodChannel.Result) {
        UMShareAPI.get(activity).getPlatformInfo(activity, platform, object : UMAuthListener {
            // The profile map goes back unchanged, so an account holding {name=fan} reaches Dart
            // as that map.
            override fun onComplete(platform: SHARE_MEDIA, data: Map<String, String>) = result.success(data)

            override fun onError(platform: SHARE_MEDIA, t: Throwable) = result.error("signIn", t.message, null)

            override fun onCancel(platform: SHARE_MEDIA) = result.error("signIn", "cancelled", null)
        })
    }
}
