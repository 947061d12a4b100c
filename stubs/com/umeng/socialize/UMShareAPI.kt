// Stand-in for UMeng's share and sign-in SDK, which can't be had here. It logs what it is given.
// There is no share board: a share goes to the first platform offered and is reported done. There
// is no WeChat or QQ client: sign-in answers an error unless a test's own call has put an account
// into accounts.
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

private const val TAG = "UMShareAPI"

class UMShareAPI private constructor() {
    /** The signed-in profile of each platform; empty unless a test puts one in. */
    val accounts = HashMap<SHARE_MEDIA, Map<String, String>>()

    fun getPlatformInfo(activity: Activity, platform: SHARE_MEDIA, listener: UMAuthListener) {
        Log.i(TAG, "getPlatformInfo $platform")
        val account = accounts[platform]
        if (account != null) {
            listener.onComplete(platform, account)
        } else {
            listener.onError(platform, IllegalStateException("no $platform client installed"))
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only logs; the real one passes the result on to the pending sign-in or share listener.
        Log.i(TAG, "onActivityResult $requestCode $resultCode $data")
    }

    fun release() {
        Log.i(TAG, "release")
    }

    companion object {
        private val instance = UMShareAPI()

        fun get(context: Context) = instance
    }
}

class ShareAction(private val activity: Activity) {
    private var platforms = listOf<SHARE_MEDIA>()
    private var content: Any? = null
    private var listener: UMShareListener? = null

    fun setDisplayList(vararg list: SHARE_MEDIA) = apply { platforms = list.toList() }

    fun withText(text: String) = apply { content = text }

    fun withMedia(web: UMWeb) = apply { content = web }

    fun withMedia(image: UMImage) = apply { content = image }

    fun setCallback(listener: UMShareListener) = apply { this.listener = listener }

    fun open() {
        val platform = platforms.first()
        Log.i(TAG, "share on $platform: $content")
        listener?.onResult(platform)
    }
}

interface UMShareListener {
    fun onResult(platform: SHARE_MEDIA)

    fun onError(platform: SHARE_MEDIA, t: Throwable)

    fun onCancel(platform: SHARE_MEDIA)
}

interface UMAuthListener {
    fun onComplete(platform: SHARE_MEDIA, data: Map<String, String>)

    fun onError(platform: SHARE_MEDIA, t: Throwable)

    fun onCancel(platform: SHARE_MEDIA)
}
