/*
 * Plays both ends of the Flutter bridge for Robolectric tests, and construction has a fixed order.
 * The server process starts and prints before anything connects. The real SocketService's binder
 * is registered before MainActivity is set up, so its bindService finds it. The event sinks are
 * attached only after setup, when the stream handlers exist. After that, call and invoke talk on
 * the method channel, push feeds the server over HTTP, and await, pause and idle turn the main
 * looper while background threads work.
 */
package com.fenvotro.scoreapp

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.fenvotro.scoreapp.view.activity.MainActivity
import com.fenvotro.scoreapp.view.service.SocketService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

/**
 * The host's and the Dart side's part, for the tests and the example: starts the score server
 * stand-in on a free port, binds the real SocketService as Android would, launches MainActivity and
 * listens to every scoreEvent_* channel.
 */
class DartSide(val files: File = Files.createTempDirectory("score-files").toFile()) : Closeable {
    val baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    /**
     * The server gets its port and the directory behind its /files/ URLs.
     */
    val server: Process = ProcessBuilder("node", "stubs/score-server/server.js", baseUrl.substringAfterLast(':'), files.path)
            .redirectErrorStream(true).start()
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(SocketService::class.java).create()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    val events = ArrayList<Pair<String, Any?>>()

    init {
        // Blocks until the server prints its first line (its error output counts, since the
        // streams are merged), so nothing reaches the server before it has started.
        server.inputStream.bufferedReader().readLine()
        // FileProvider keeps the paths of the first files dir it saw; Robolectric makes one a test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Makes bindService for SocketService return the binder of the service built above, so the
        // activity talks to that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, SocketService::class.java), service.get().onBind(Intent()))
        // setup() drives the activity through create, start and resume, and idle() then runs
        // whatever those steps posted to the main looper.
        controller.setup()
        idle()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Every channel that has a stream handler gets a sink, which appends (channel, event)
        // pairs to events in arrival order.
        for (channel in messenger.streamHandlers.keys) {
            messenger.listen(channel, object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    events += channel to event
                }
            })
        }
    }

    /** Calls the method as Dart would and waits for its answer. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        val answers = invoke(method, arguments)
        // Turns the main looper until the first answer is in, failing with "timed out" after ten
        // seconds.
        await { answers.isNotEmpty() }
        return answers[0]
    }

    /** Calls the method as Dart would; its answers arrive in the list. */
    fun invoke(method: String, arguments: Map<String, Any?>): List<Any?> {
        // The list is returned at once and answers fill it later, so a test can check that no
        // answer ever came.
        val answers = ArrayList<Any?>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("scoreMethod_channelName", method, arguments,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        answers += result
                    }

                    // Errors become strings such as "error signIn: cancelled", so tests compare
                    // them like any other answer.
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        answers += "error $errorCode: $errorMessage"
                    }

                    override fun notImplemented() {
                        answers += "notImplemented"
                    }
                })
        return answers
    }

    /** Feeds the score server: {nsp, room, event, data}. */
    fun push(json: String) {
        val connection = URL("$baseUrl/push").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request, and anything but 200 fails the test with that
        // code.
        check(connection.responseCode == 200) { "push answered ${connection.responseCode}" }
    }

    /**
     * Channel names carry the scoreEvent_ prefix, so events("gift") returns the payloads of
     * scoreEvent_gift in order.
     */
    fun events(channel: String) = events.filter { it.first == "scoreEvent_$channel" }.map { it.second }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    fun await(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        // The condition is tested before the deadline, so a condition that already holds returns
        // at once without idling.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // The short sleep gives background threads and the server time between looper turns.
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for that long. */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The timeout is one whole second longer than the pause (500 ms gives 500 / 1000 + 1 = 1
        // second), so the wait ends on the clock and not with "timed out".
        await((millis / 1000 + 1).toInt()) { System.currentTimeMillis() >= end }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    override fun close() {
        service.destroy()
        server.destroy()
    }

    /**
     * fromJson rebuilds JSON objects as maps and arrays as lists, recursively, and turns
     * JSONObject.NULL into null, so {"a":[1,null]} becomes {a=[1, null]}.
     */
    companion object {
        /** A calls file's JSON, as Dart's standard codec hands it over. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
