/*
 * Runs the pay SDK's blocking payV2 through Single.fromCallable and asyncSwitch, and reduces its
 * result map to a Boolean.
 */
package app.score.base.pay

import android.app.Activity
import app.download.asyncSwitch
import com.alipay.sdk.app.PayTask
import io.reactivex.Single

object PayHelper {
    /**
     * Pays order["orderInfo"], the signed order string, off the main thread. callback gets true on
     * the main thread only when the pay SDK answers paid ("9000").
     */
    fun requestPay(activity: Activity, order: Map<String, Any>, callback: (Boolean) -> Unit) {
        // A missing orderInfo makes the cast throw inside the callable, so the error branch runs
        // and the callback gets false.
        Single.fromCallable { PayTask(activity).payV2(order["orderInfo"] as String, true) }
                .asyncSwitch()
                .subscribe({ callback(it["resultStatus"] == "9000") }, { callback(false) })
    }
}
