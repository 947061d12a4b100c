/*
 * Runs SocketService through the bridge against the score server. Each test starts a DartSide,
 * points the service at the server with initSocket, connects chat or TV rooms, feeds events with
 * push and reads what reached the scoreEvent_* channels. Waits always go through dart.await, since
 * events come in after the call that caused them has answered.
 */
package com.fenvotro.scoreapp

import com.fenvotro.scoreapp.view.service.SocketService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class SocketServiceTest {
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = DartSide()
        dart.call("scoreMethod_initSocket", mapOf("url" to dart.baseUrl))
    }

    @After
    fun stop() = dart.close()

    /**
     * Joins room 42 as token fan, then waits for both the connect state and the chat log, which
     * together show the join is complete.
     */
    private fun connectChat(needCsBoard: Boolean = false) {
        dart.call("scoreMethod_connectChat", mapOf("id" to "42", "token" to "fan", "needCsBoard" to needCsBoard))
        dart.await { "connect" in dart.events("chatState") && dart.events("csLog").isNotEmpty() }
    }

    /**
     * Chat events are addressed to the scoreboard namespace and room 42, the room that connectChat
     * joins.
     */
    private fun pushChat(event: String, data: String) =
            dart.push("""{"nsp": "/socket/scoreboard", "room": "42", "event": "$event", "data": $data}""")

    @Test
    fun connectChatGetsTheRoomAndItsScoreboard() {
        // The scoreboard is pushed before anyone joins, yet with needCsBoard it still reaches the
        // chat after connecting.
        pushChat("scoreboard", """{"home": 2}""")
        connectChat(needCsBoard = true)
        dart.await { dart.events("scoreboard").isNotEmpty() }
        // A single false on socketDisConnect comes with the connect. The empty chat log arrives as
        // "[]", and the pushed JSON comes back compact, {"home": 2} as {"home":2}.
        assertEquals(listOf(false), dart.events("socketDisConnect"))
        assertEquals(listOf("[]"), dart.events("csLog"))
        assertEquals(listOf("""{"home":2}"""), dart.events("scoreboard"))
        assertEquals("""{"type":"chat","connect":true}""", dart.call("scoreMethod_getSocketType"))
    }

    @Test
    fun sendChatReachesEveryMemberAndAnEmptyOneIsRefused() {
        // A second SocketService, outside the bridge, joins the same room as friend and collects
        // what it hears. It writes into a synchronized list that the test reads.
        val other = Robolectric.buildService(SocketService::class.java).create().get()
        val otherMessages = Collections.synchronizedList(ArrayList<String>())
        other.getChatMessage().subscribe { otherMessages += it }
        other.setBaseUrl(dart.baseUrl)
        other.connectChat("42", "friend", false)
        connectChat()
        dart.call("scoreMethod_sendChat", mapOf("msg" to "what a game"))
        dart.call("scoreMethod_sendChat", mapOf("msg" to ""))
        dart.await { dart.events("chatMsg").isNotEmpty() && otherMessages.isNotEmpty() && dart.events("chatError").isNotEmpty() }
        other.disconnectChat()
        assertTrue(otherMessages[0], otherMessages[0].contains(""""token":"fan","message":"what a game""""))
        // The sender hears its own message just as the other member does, and the empty message is
        // refused with "empty message".
        assertEquals(otherMessages, dart.events("chatMsg"))
        assertEquals(listOf("empty message"), dart.events("chatError"))
    }

    @Test
    fun sendGiftReachesTheRoom() {
        connectChat()
        dart.call("scoreMethod_sendGift", mapOf("gift" to "rocket", "count" to 3))
        dart.await { dart.events("gift").isNotEmpty() }
        assertEquals("""{"token":"fan","name":"rocket","count":3}""", dart.events("gift")[0])
    }

    @Test
    fun aBannedUserIsToldAndSilenced() {
        connectChat()
        dart.call("scoreMethod_bannedUser", mapOf("id" to "fan", "minutes" to 10, "text" to "spam"))
        dart.await { dart.events("forbid").isNotEmpty() }
        // The ban reaches the banned user as a forbidden chat state and a forbid event carrying
        // user_id, minutes and text. After that, sendChat fails with "you are banned".
        assertEquals("forbidden", dart.events("chatState").last())
        assertEquals("""{"user_id":"fan","minutes":10,"text":"spam"}""", dart.events("forbid")[0])
        dart.call("scoreMethod_sendChat", mapOf("msg" to "let me talk"))
        dart.await { dart.events("chatError").isNotEmpty() }
        assertEquals(listOf("you are banned"), dart.events("chatError"))
    }

    @Test
    fun theScheduleFeedReachesTheChat() {
        connectChat()
        pushChat("schedule", """{"id": 42}""")
        pushChat("match", """{"map": 2}""")
        pushChat("schedule_tip", """{"tip": "soon"}""")
        // Only the last pushed event is awaited and the earlier two are checked after it, so the
        // test relies on the room's events arriving in push order.
        dart.await { dart.events("chatTip").isNotEmpty() }
        assertEquals(listOf("""{"id":42}"""), dart.events("scheduleInfo"))
        assertEquals(listOf("""{"map":2}"""), dart.events("matchInfo"))
        assertEquals(listOf("""{"tip":"soon"}"""), dart.events("chatTip"))
    }

    @Test
    fun liveScoresFollowTheirCategory() {
        val live = mapOf("schedule_change" to "singleTvChanged", "schedule_add" to "tvAdd", "schedule_remove" to "tvRemove",
                "schedule_first_blood" to "firstBloodChanged", "schedule_five_kills" to "fiveKillsChanged",
                "schedule_ten_kills" to "tenKillsChanged", "schedule_win_side" to "winnerChanged")
        dart.call("scoreMethod_connectTv", mapOf("token" to "viewer", "room" to "lol"))
        // The second connectTv, with a null room, keeps the earlier room: getSocketType still
        // reports roomId lol.
        dart.call("scoreMethod_connectTv", mapOf("token" to "viewer", "room" to null))
        dart.await { dart.events("socketDisConnect").isNotEmpty() }
        assertEquals("""{"type":"tv","connect":true,"roomId":"lol"}""", dart.call("scoreMethod_getSocketType"))
        for ((event, channel) in live) {
            // Each event goes to both the dota2 and the lol rooms, and the TV link must pass on
            // only the lol one.
            dart.push("""{"nsp": "/socket/app_score", "room": "dota2", "event": "$event", "data": {"game": "dota2"}}""")
            dart.push("""{"nsp": "/socket/app_score", "room": "lol", "event": "$event", "data": {"game": "lol"}}""")
            dart.await { dart.events(channel).isNotEmpty() }
        }
        // Half a second more lets any dota2 event still on its way arrive before the
        // one-event-per-channel check.
        dart.pause(500)
        for (channel in live.values) assertEquals(listOf("""{"game":"lol"}"""), dart.events(channel))
    }

    @Test
    fun disconnectingClosesEachSocket() {
        connectChat()
        dart.call("scoreMethod_connectTv", mapOf("token" to "viewer", "room" to "lol"))
        // With chat and TV both up, getSocketType reports the TV link. After disconnectTv it falls
        // back to chat, and after disconnectChat to none.
        assertTrue((dart.call("scoreMethod_getSocketType") as String).startsWith("""{"type":"tv","""))
        dart.call("scoreMethod_disconnectTv")
        assertEquals("""{"type":"chat","connect":true}""", dart.call("scoreMethod_getSocketType"))
        dart.call("scoreMethod_disconnectChat")
        assertEquals("""{"type":"none","connect":false}""", dart.call("scoreMethod_getSocketType"))
        dart.await { "disconnect" in dart.events("chatState") }
    }

    @Test
    fun aServerThatGoesAwayIsReported() {
        connectChat()
        dart.server.destroy()
        // Killing the server process must show up as a true on socketDisConnect.
        dart.await { true in dart.events("socketDisConnect") }
    }
}
