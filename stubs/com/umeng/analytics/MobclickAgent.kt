// Stand-in for UMeng's analytics SDK, which can't be had here: it logs what it is given.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    fun onPageStart(pageName: String?) {
        Log.i(TAG, "onPageStart $pageName")
    }

    fun onPageEnd(pageName: String?) {
        Log.i(TAG, "onPageEnd $pageName")
    }

    fun reportError(context: Context, error: String) {
        Log.i(TAG, "reportError $error")
    }
}
