/*
 * Checks what MainActivity's start and teardown do to the service binding, push, share and
 * download state. Each test runs inside its own DartSide, which use closes at the end.
 */
package com.fenvotro.scoreapp

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun launchBindsTheServiceStartsPushAndClearsOldApks() {
        // The APKs are written into the app's files directory before DartSide launches the
        // activity.
        val apks = File(RuntimeEnvironment.getApplication().filesDir, "apk_download").apply { mkdirs() }
        val old = listOf(File(apks, "0.apk"), File(apks, "1.apk"))
        (old + File(apks, "2.apk")).forEach { it.writeText("apk") }
        DartSide().use { dart ->
            assertEquals(true, dart.call("scoreMethod_isServiceConnected"))
            assertEquals(listOf("onAppStart"), logged("PushAgent"))
            // Startup removes 0.apk and 1.apk but leaves 2.apk, and await allows the deletion to
            // finish after startup returns.
            dart.await { old.none { it.exists() } }
            assertTrue(File(apks, "2.apk").exists())
        }
    }

    @Test
    fun teardownReleasesWhatTheActivityHeld() {
        DartSide().use { dart ->
            dart.files.resolve("big.apk").writeBytes(ByteArray(1 shl 20))
            val answers = dart.invoke("scoreMethod_update", mapOf("url" to "${dart.baseUrl}/files/big.apk", "verCode" to 5, "isWifi" to true))
            // Delivers an activity result with request code 7 and RESULT_OK (-1), which the share
            // API logs before its release.
            shadowOf(dart.activity).callOnActivityResult(7, Activity.RESULT_OK, Intent("shared"))
            dart.controller.pause().stop().destroy()
            // Teardown follows straight after the update call. The half-second pause gives any
            // late answer the chance to arrive, and none may.
            dart.pause(500)
            assertTrue(answers.isEmpty())
            assertTrue(dart.activity.rxComposite.isDisposed)
            // Exactly one service connection has been unbound by the time the activity is
            // destroyed.
            assertEquals(1, shadowOf(dart.app).unboundServiceConnections.size)
            assertEquals(listOf("onActivityResult 7 -1 Intent { act=shared }", "release"), logged("UMShareAPI"))
        }
    }
}
