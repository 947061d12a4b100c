/*
 * Replays a calls file step by step against the app's host side and prints, after each step, what
 * that step made visible: SDK logs under the STAND_INS tags, events from dart.events, started
 * activities, the latest toast and new notifications. Each kept line is a step name and optional
 * JSON: wait pauses, push hands the JSON to dart.push, and any other name is a method call whose
 * answer is printed. Counters and a set of seen texts carry across steps, so each output appears
 * only once.
 */
package com.fenvotro.scoreapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: MainActivity as the Android host launches it, driven from the Dart side by the calls
 * file named by -Dcalls (see the README). $BASE in a line is the score server's URL; its files/
 * serves the folder of the calls file's name plus ".files".
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // Without -Dcalls this reads examples/all.calls, and the served folder is then
        // examples/all.calls.files.
        val calls = File(System.getProperty("calls", "examples/all.calls"))
        DartSide(File(calls.path + ".files")).use { dart ->
            val notifications = dart.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each counter holds how many of its kind were already printed, so a step prints only
            // what it added.
            var shownEvents = 0
            var shownToasts = 0
            var shownLogs = 0
            // Notifications are kept by text rather than counted, because allNotifications lists
            // those currently posted and a later post can replace one; a repeated text is printed
            // once.
            val shownNotifications = HashSet<String>()
            for (line in calls.readLines().map { it.trim().replace("\$BASE", dart.baseUrl) }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                // For 'push {"a":1}' the step is push and json is {"a":1}; a line with no space,
                // such as 'scoreMethod_isDownloading', gets json {} from substringAfter's default.
                val step = line.substringBefore(' ')
                val json = line.substringAfter(' ', "{}")
                // wait takes whole seconds, so 'wait 3' pauses 3000 ms; any other step needs JSON
                // that JSONObject can parse.
                when (step) {
                    "wait" -> dart.pause(json.toLong() * 1000)
                    "push" -> dart.push(json)
                    else -> println("$step -> " + dart.call(step, DartSide.fromJson(JSONObject(json)) as Map<String, Any?>))
                }
                dart.idle()
                // Only the SDK tags in STAND_INS are echoed; the app's other log lines are skipped
                // but still counted in shownLogs.
                ShadowLog.getLogs().drop(shownLogs).filter { it.tag in STAND_INS }.forEach { println("${it.tag}: ${it.msg}") }
                shownLogs = ShadowLog.getLogs().size
                dart.events.drop(shownEvents).forEach { println("${it.first}: ${it.second}") }
                shownEvents = dart.events.size
                while (true) {
                    // nextStartedActivity removes the intent it returns and gives null when none
                    // is left, so this loop drains every activity the step started.
                    val intent = shadowOf(dart.app).nextStartedActivity ?: break
                    println("activity started: ${intent.action} ${intent.data} ${intent.type}")
                }
                // Only the latest toast is printed, so if one step shows two toasts the first is
                // never printed.
                if (ShadowToast.shownToastCount() > shownToasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
                shownToasts = ShadowToast.shownToastCount()
                for (notification in shadowOf(notifications).allNotifications) {
                    val text = notification.extras.run { "${getString(Notification.EXTRA_TITLE)} ${getString(Notification.EXTRA_TEXT)}" }
                    if (shownNotifications.add(text)) println("notification: $text")
                }
            }
        }
    }

    private companion object {
        /**
         * These must match the tags the SDK classes log under, or those lines go unprinted.
         */
        val STAND_INS = setOf("MobclickAgent", "PushAgent", "UMShareAPI", "PayTask")
    }
}
