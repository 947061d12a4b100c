/*
 * Drives each Flutter method of MainActivity's bridge through DartSide and checks the answer along
 * with what the SDK classes log or record. Each test gets a fresh DartSide. stop() then empties
 * the share accounts, sets the pay status back to a value other than "9000" and closes the server
 * and service, so no state carries over from one test to the next.
 */
package com.fenvotro.scoreapp

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import com.alipay.sdk.app.PayTask
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val dart = DartSide()

    @After
    fun stop() {
        UMShareAPI.get(dart.app).accounts.clear()
        PayTask.resultStatus = "6001"
        dart.close()
    }

    /**
     * Messages Robolectric captured for the tag during the test, in the order they were logged.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Takes the next started activity's data URI, or null when nothing has started since the last
     * take.
     */
    private fun startedUri() = shadowOf(dart.app).nextStartedActivity?.dataString

    @Test
    fun shareSendsALinkElseTheImageElseTheText() {
        val page = mapOf("title" to "Final", "text" to "Watch", "imgPath" to "/pic.png")
        // The three calls step down the share choice: url and image make a link with a thumbnail,
        // dropping url leaves the image, and dropping imgPath as well leaves the text.
        assertEquals(true, dart.call("scoreMethod_share", page + ("url" to "https://example.com/42")))
        assertEquals(true, dart.call("scoreMethod_share", page))
        assertEquals(true, dart.call("scoreMethod_share", page - "imgPath"))
        // Each share is logged under the UMShareAPI tag with the media it carried, in call order.
        assertEquals(listOf("share on WEIXIN: UMWeb(url=https://example.com/42, title=Final, description=Watch, thumb=UMImage(/pic.png))",
                "share on WEIXIN: UMImage(/pic.png)", "share on WEIXIN: Watch"), logged("UMShareAPI"))
    }

    @Test
    fun signInAnswersTheProfileOrTheError() {
        // No account is registered for WEIXIN, so sign-in fails, and DartSide renders the Result
        // error as "error code: message".
        assertEquals("error signIn: no WEIXIN client installed", dart.call("scoreMethod_signWechat"))
        // Registering a QQ account makes its profile map the success answer.
        UMShareAPI.get(dart.app).accounts[SHARE_MEDIA.QQ] = mapOf("name" to "fan")
        assertEquals(mapOf("name" to "fan"), dart.call("scoreMethod_signQQ"))
    }

    @Test
    fun requestPayIsTrueOnlyWhenPaid() {
        val order = mapOf("order" to mapOf("orderInfo" to "order42"))
        // The default status is not "9000", so a proper order still answers false.
        assertEquals(false, dart.call("scoreMethod_requestPay", order))
        // An order without orderInfo fails the cast before payV2 runs. That is why the log below
        // holds only two payV2 lines.
        assertEquals(false, dart.call("scoreMethod_requestPay", mapOf("order" to emptyMap<String, Any>())))
        PayTask.resultStatus = "9000"
        assertEquals(true, dart.call("scoreMethod_requestPay", order))
        assertEquals(listOf("payV2 order42", "payV2 order42"), logged("PayTask"))
    }

    @Test
    fun loginSetsThePushAliasAndAnalyticsHearsThePages() {
        val aliases = PushAgent.getInstance(dart.app).aliases
        // Login stores the user id under the "userId" key of the push agent's alias map, and
        // logout removes it.
        dart.call("scoreMethod_loginIn", mapOf("userId" to "fan"))
        assertEquals("fan", aliases["userId"])
        dart.call("scoreMethod_loginOut", mapOf("userId" to "fan"))
        assertNull(aliases["userId"])
        dart.call("scoreMethod_pageStart", mapOf("pageName" to "match"))
        dart.call("scoreMethod_pageEnd", mapOf("pageName" to "match"))
        dart.call("scoreMethod_reportError", mapOf("error" to "boom"))
        // Page and error reports are each logged once, in call order, under the analytics tag.
        assertEquals(listOf("onPageStart match", "onPageEnd match", "reportError boom"), logged("MobclickAgent"))
    }

    @Test
    fun isWifiFollowsTheNetwork() {
        val manager = dart.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No Wi-Fi network is active at the start. The answer stays false until the shadow reports
        // a connected Wi-Fi network.
        assertEquals(false, dart.call("scoreMethod_isWifi"))
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(true, dart.call("scoreMethod_isWifi"))
    }

    @Test
    fun browserEmailAndQqOpenTheirApps() {
        assertEquals(true, dart.call("scoreMethod_openBrowser", mapOf("url" to "https://example.com")))
        // The started intent carries the URL unchanged.
        assertEquals("https://example.com", startedUri())
        // With activity checks on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, and ContactHelper turns that into false.
        shadowOf(dart.app).checkActivities(true)
        assertEquals(false, dart.call("scoreMethod_email", mapOf("email" to "help@example.com")))
        assertEquals(false, dart.call("scoreMethod_feedback", mapOf("qqNum" to "10000")))
        // Registering a resolver for exactly these action and URI pairs lets the same two calls
        // start their activities.
        for (uri in listOf("mailto:help@example.com", "mqqwpa://im/chat?chat_type=wpa&uin=10000")) {
            val intent = Intent(if (uri.startsWith("mailto")) Intent.ACTION_SENDTO else Intent.ACTION_VIEW, Uri.parse(uri))
            shadowOf(dart.app.packageManager).addResolveInfoForIntent(intent, ResolveInfo())
        }
        assertEquals(true, dart.call("scoreMethod_email", mapOf("email" to "help@example.com")))
        assertEquals("mailto:help@example.com", startedUri())
        assertEquals(true, dart.call("scoreMethod_feedback", mapOf("qqNum" to "10000")))
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000", startedUri())
        // With checks off again, the group-key intent starts without a resolver.
        shadowOf(dart.app).checkActivities(false)
        assertEquals(true, dart.call("scoreMethod_feedback", mapOf("qqNum" to "10000", "groupKey" to "k1")))
        // Uri.encode percent-encodes the inner link (':' as %3A, '/' as %2F, '?' as %3F, '=' as
        // %3D, '&' as %26), so it stays a single url parameter.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dk1", startedUri())
    }

    @Test
    fun toastTaskToBackPopAndUnknownMethods() {
        dart.call("scoreMethod_toast", mapOf("msg" to "hello"))
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        dart.call("scoreMethod_toast")
        // With no msg argument, the toast shows the text "null".
        assertEquals("null", ShadowToast.getTextOfLatestToast())
        // A method name the bridge does not know gets the notImplemented answer.
        assertEquals("notImplemented", dart.call("scoreMethod_noSuchMethod"))
        assertEquals(true, dart.call("scoreMethod_taskToBack"))
        assertEquals(true, dart.call("scoreMethod_popActivity"))
        // popActivity finishes MainActivity, which shows as isFinishing.
        assertTrue(dart.activity.isFinishing)
    }
}
