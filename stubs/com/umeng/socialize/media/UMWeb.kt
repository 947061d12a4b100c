// Stand-in for UMeng's share content, which can't be had here: a web link and an image, written out
// as what they hold.
package com.umeng.socialize.media

import android.content.Context
import java.io.File

class UMWeb(private val url: String) {
    var title: String? = null
    var description: String? = null
    var thumb: UMImage? = null

    override fun toString() = "UMWeb(url=$url, title=$title, description=$description, thumb=$thumb)"
}

class UMImage(context: Context, private val file: File) {
    override fun toString() = "UMImage($file)"
}
