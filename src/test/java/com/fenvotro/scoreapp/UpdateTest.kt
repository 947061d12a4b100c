/*
 * Drives the scoreMethod_update channel method and ApkUpdater against APKs served from the test's
 * files folder. A download is expected to land in filesDir/apk_download/<verCode>.apk, set the
 * appVer<verCode> preference, and report through notification 100; off Wi-Fi the installer is then
 * opened, on Wi-Fi nothing is started. Each test gets a fresh DartSide and random APK bytes, and
 * stop() closes the DartSide after each one. Results are compared byte for byte, and installer
 * launches are read from the intents Robolectric records.
 */
package com.fenvotro.scoreapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.download.ApkUpdater
import app.download.DownloadListener
import app.download.NotificationHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val dart = DartSide()
    /**
     * 100,000 random bytes, so a truncated or wrong copy fails assertArrayEquals; they are served
     * as score-2.apk.
     */
    private val apk = Random.nextBytes(100_000).also { dart.files.resolve("score-2.apk").writeBytes(it) }
    /**
     * The saved name follows the verCode, not the served file name: score-3.apk with verCode 3 is
     * read back from 3.apk in the last test.
     */
    private val downloaded = File(dart.app.filesDir, "apk_download/2.apk")

    @After
    fun stop() = dart.close()

    /**
     * Gives the method's answer as dart.call returns it; the url always points into the served
     * files folder.
     */
    private fun update(file: String, verCode: Int, isWifi: Boolean) =
            dart.call("scoreMethod_update", mapOf("url" to "${dart.baseUrl}/files/$file", "verCode" to verCode, "isWifi" to isWifi))

    /**
     * Reads notification id 100, the id used for both the finished and the failed download; it
     * expects one to be posted.
     */
    private fun notification(): String {
        val manager = dart.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val extras = shadowOf(manager).getNotification(100).extras
        return extras.getString(Notification.EXTRA_TITLE) + " " + extras.getString(Notification.EXTRA_TEXT)
    }

    /**
     * Takes the next started intent and requires a view of 2.apk through the app's FileProvider;
     * since the intent is taken off, each expected launch needs its own call.
     */
    private fun assertInstallerOpened() {
        val intent = shadowOf(dart.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.fenvotro.scoreapp.fileProvider/apk_download/2.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun updateOnWifiDownloadsQuietlyAndIsNotDoneTwice() {
        // invoke instead of call, so isDownloading can be asked while the download still runs;
        // answers fills once the method replies.
        val answers = dart.invoke("scoreMethod_update", mapOf("url" to "${dart.baseUrl}/files/score-2.apk", "verCode" to 2, "isWifi" to true))
        assertEquals(true, dart.call("scoreMethod_isDownloading"))
        dart.await { answers.isNotEmpty() }
        assertEquals(listOf(true), answers)
        assertEquals(false, dart.call("scoreMethod_isDownloading"))
        assertArrayEquals(apk, downloaded.readBytes())
        assertTrue(dart.activity.getPreferences(0).getBoolean("appVer2", false))
        assertEquals("APK下载完成 点击安装", notification())
        // On Wi-Fi the finished download starts no activity.
        assertNull(shadowOf(dart.app).nextStartedActivity)

        // With the served file gone, a second fetch would fail; the answer true and the installer
        // opening show the stored 2.apk is reused.
        dart.files.resolve("score-2.apk").delete()
        assertEquals(true, update("score-2.apk", 2, isWifi = false))
        assertInstallerOpened()
    }

    @Test
    fun updateOffWifiOpensTheInstaller() {
        assertEquals(true, update("score-2.apk", 2, isWifi = false))
        assertInstallerOpened()
        // scoreMethod_installApk with the same verCode opens the installer again from the saved
        // file.
        assertEquals(true, dart.call("scoreMethod_installApk", mapOf("verCode" to 2)))
        assertInstallerOpened()
    }

    @Test
    fun aFailedDownloadAnswersFalseAndLeavesNoFile() {
        // missing.apk is never written to the files folder, so this download fails.
        assertEquals(false, update("missing.apk", 2, isWifi = true))
        assertEquals("APK下载失败 请检查网络后重试！", notification())
        // A failure must leave neither a partial 2.apk nor the appVer2 flag.
        assertFalse(downloaded.exists())
        assertFalse(dart.activity.getPreferences(0).getBoolean("appVer2", false))
    }

    @Test
    fun aSecondDownloadWithoutCancelFetchesItsOwnVersion() {
        dart.files.resolve("score-3.apk").writeBytes(apk)
        val ends = ArrayList<String>()
        val listener = object : DownloadListener {
            override fun onStart() {}

            override fun onFailure() {
                ends += "failure"
            }

            override fun onSuccess() {
                ends += "success"
            }
        }
        // Calls ApkUpdater directly, past the channel, so a second download can start right after
        // a failed one with no cancel between them.
        ApkUpdater.download(dart.app, "${dart.baseUrl}/files/missing.apk", 2, true, listener, NotificationHelper(dart.app))
        dart.await { ends.size == 1 }
        ApkUpdater.download(dart.app, "${dart.baseUrl}/files/score-3.apk", 3, true, listener, NotificationHelper(dart.app))
        dart.await { ends.size == 2 }
        // Each download ended once, in order: version 2 fails, then version 3 succeeds into its
        // own file.
        assertEquals(listOf("failure", "success"), ends)
        assertArrayEquals(apk, File(dart.app.filesDir, "apk_download/3.apk").readBytes())
    }
}
