// Stand-in for Alipay's pay SDK, a billing service that can't be had here. It pays nothing: every
// order answers unpaid ("6001") unless a test's own call sets resultStatus.
package com.alipay.sdk.app

import android.app.Activity
import android.util.Log

class PayTask(private val activity: Activity) {

    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        Log.i("PayTask", "payV2 $orderInfo")
        // The real payV2 also returns result and memo.
        return mapOf("resultStatus" to resultStatus)
    }

    companion object {
        var resultStatus = "6001"
    }
}
