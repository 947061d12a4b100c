// Stand-in for UMeng's share platforms, which can't be had here: the ones the app uses.
package com.umeng.socialize.bean

enum class SHARE_MEDIA {
    WEIXIN, QQ
}
