/*
 * Runs a bound Android service that keeps up to two Socket.IO connections: a chat connection for
 * one schedule id and a live-score connection for one game category. Each named server event has
 * its first argument checked, turned into a string and pushed into its own PublishSubject. Clients
 * bind through SocketBinder, take the service and subscribe through the getters. setBaseUrl must
 * be called before either connect method, because both URLs are built as baseUrl plus a path.
 * PublishSubject keeps no history, so a subscriber only sees events sent after it subscribes.
 */
package com.fenvotro.scoreapp.view.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.download.Logger
import io.reactivex.subjects.PublishSubject
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject

class SocketService : Service() {

    private var tvSocket: Socket? = null                          //直播连接
    private var chatSocket: Socket? = null                        //聊天连接
    /**
     * Default category, used when connectTv gets a null room; otherwise it keeps the last non-null
     * room and is reported as roomId by getConnectionState.
     */
    private var gameCategory = "dota2"                            //游戏类型
    /**
     * Overwritten by whichever connect method ran last; the URLs are built from the method
     * parameter, not from this field.
     */
    private var token = ""                                        //连接token

    /**
     * Assigned in onCreate, which the framework runs before onBind, so onBind never reads it
     * uninitialised.
     */
    private lateinit var binder: SocketBinder                    //绑定

    /**
     * Empty until setBaseUrl is called; its text also decides the transport in both connect
     * methods.
     */
    private var baseUrl = ""

    /**
     * Every subject below is fed from socket callbacks, not the main thread, so subscribers that
     * update views must switch threads themselves.
     */
    private val scheduleChange: PublishSubject<String> = PublishSubject.create()    //赛程数据更改（赛事数据更新显示）
    private val scheduleAdd: PublishSubject<String> = PublishSubject.create()       //赛程新增一条（赛事数据更新显示）
    private val scheduleRemove: PublishSubject<String> = PublishSubject.create()    //赛程删除一条（赛事数据删除一条）
    private val firstBlood: PublishSubject<String> = PublishSubject.create()        //一血
    private val fiveKills: PublishSubject<String> = PublishSubject.create()         //五杀
    private val tenKills: PublishSubject<String> = PublishSubject.create()          //十杀
    private val winner: PublishSubject<String> = PublishSubject.create()            //获胜方
    private val chatMessage: PublishSubject<String> = PublishSubject.create()       //聊天记录
    private val chatTip: PublishSubject<String> = PublishSubject.create()           //聊天提示
    private val chatErr: PublishSubject<String> = PublishSubject.create()           //聊天错误提示
    private val schedule: PublishSubject<String> = PublishSubject.create()          //单场赛程
    private val scoreboard: PublishSubject<String> = PublishSubject.create()        //实时比分
    private val log: PublishSubject<String> = PublishSubject.create()               //历史消息
    private val matchInfo: PublishSubject<String> = PublishSubject.create()         //比赛内容
    private val chatStatus: PublishSubject<String> = PublishSubject.create()        //连接状态
    private val scheduleTip: PublishSubject<String> = PublishSubject.create()       //赛程提示
    /**
     * Shared by both sockets: an error on either pushes true and a connect on either pushes false,
     * so the latest event from either connection decides the value.
     */
    private val socketDisconnect: PublishSubject<Boolean> = PublishSubject.create() //socket连接断开
    private val gift: PublishSubject<String> = PublishSubject.create() //用户送礼
    private val forbidden: PublishSubject<String> = PublishSubject.create() //用户禁言

    override fun onBind(intent: Intent?): IBinder {
        Logger.info("SocketService绑定成功！")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        binder = SocketBinder()
    }

    /**
     * 连接聊天室
     */
    fun connectChat(id: String, token: String, needCsBoard: Boolean) {
        // Tears down any earlier chat socket first, so only one chat connection exists and the old
        // one stops feeding the subjects.
        disconnectChat()
        this.token = token
        // Example: id "42" and token "abc" give baseUrl +
        // "/socket/scoreboard?token=abc&schedule_id=42".
        val url = "/socket/scoreboard?token=$token&schedule_id=$id"
        chatSocket = IO.socket(baseUrl + url, IO.Options().apply {
            //地址含119时只用轮询，否则只用websocket
            transports = arrayOf(if (baseUrl.contains("119")) "polling" else "websocket")
            // Fixed 5 s gap between retries and effectively unlimited attempts, so the socket
            // keeps retrying until disconnectChat or onDestroy stops it.
            reconnectionDelay = 5000
            reconnectionDelayMax = 5000
            reconnectionAttempts = Int.MAX_VALUE
        })
        chatSocket?.on(Socket.EVENT_CONNECT) {
            Logger.info("聊天服务器连接成功！")
            chatStatus.onNext("connect")
            socketDisconnect.onNext(false)
            chatSocket?.let {
                // Runs on every connect, including reconnects, so the scoreboard is requested
                // again after each reconnect when needCsBoard is true.
                if (needCsBoard) it.emit("scoreboard")
            }
        }

        chatSocket?.on("message") {
            // Any payload type is accepted here and stringified; an empty argument list is
            // ignored.
            if (it.isNotEmpty()) {
                val message = it[0].toString()
                Logger.info(message)
                chatMessage.onNext(message)
            }
        }

        chatSocket?.on("err") {
            // Only String payloads are forwarded; any other type is dropped without notice.
            if (it.isNotEmpty() && it[0] is String) {
                chatErr.onNext(it[0].toString())
            }
        }

        chatSocket?.on("schedule") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                schedule.onNext(it[0].toString())
            }
        }

        chatSocket?.on("scoreboard") {
            // Unlike schedule, no type check is made before the cast; a null first argument is
            // skipped.
            if (it.isNotEmpty()) it[0]?.let { data -> scoreboard.onNext((data as JSONObject).toString()) }
        }

        chatSocket?.on("schedule_tip") {
            if (it.isNotEmpty()) {
                it[0]?.let { data -> scheduleTip.onNext((data as JSONObject).toString()) }
            }
        }

        chatSocket?.on("log") {
            if (it.isNotEmpty()) {
                // The log payload is cast to JSONArray, not JSONObject, and is emitted as its JSON
                // text.
                it[0]?.let { data -> log.onNext((data as JSONArray).toString()) }
            }
        }

        chatSocket?.on("forbidden") {
            if (it.isNotEmpty()) {
                // The first argument goes into chatStatus, the same stream that carries "connect",
                // "disconnect", "reconnecting" and "connecting". The optional second argument goes
                // to forbidden.
                chatStatus.onNext(it[0].toString())
                if (it.size > 1) forbidden.onNext(it[1].toString())
            }
        }

        chatSocket?.on("match") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                matchInfo.onNext(it[0].toString())
            }
        }

        chatSocket?.on("gift") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                gift.onNext(it[0].toString())
            }
        }

        chatSocket?.on(Socket.EVENT_DISCONNECT) {
            Logger.error("聊天服务器断开连接！")
            // Only chatStatus is told about the disconnect; socketDisconnect changes only on error
            // or connect.
            chatStatus.onNext("disconnect")
        }
        chatSocket?.on(Socket.EVENT_ERROR) {
            Logger.error("聊天服务器出错：$it")
            socketDisconnect.onNext(true)
        }
        chatSocket?.on(Socket.EVENT_RECONNECTING) {  //重连
            Logger.error("聊天服务器重连中。。。")
            chatStatus.onNext("reconnecting")
        }
        chatSocket?.on(Socket.EVENT_CONNECTING) {  //连接中
            Logger.error("聊天服务器连接中。。。")
            chatStatus.onNext("connecting")
        }
        chatSocket?.connect()
    }

    /**
     * 连接直播
     */
    fun connectTv(token: String, room: String?) {
        disconnectTv()
        this.token = token
        // A null room keeps the previous category, so repeated calls with null stay in the same
        // room.
        if (room != null) {
            this.gameCategory = room
        }
        // Example: token "abc" with the default category gives baseUrl +
        // "/socket/app_score?token=abc&game_category=dota2".
        var url = "/socket/app_score?token=$token&game_category=${this.gameCategory}"
        tvSocket = IO.socket(baseUrl + url, IO.Options().apply {
            //地址含119时只用轮询，否则只用websocket
            transports = arrayOf(if (baseUrl.contains("119")) "polling" else "websocket")
            reconnectionDelay = 5000
            reconnectionDelayMax = 5000
            reconnectionAttempts = Int.MAX_VALUE
        })
        tvSocket?.apply {
            connect()
        }

        tvSocket?.on(Socket.EVENT_CONNECT) {
            Logger.info("直播服务器连接成功！")
            socketDisconnect.onNext(false)
        }
        tvSocket?.on("schedule_change") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                scheduleChange.onNext(it[0].toString())
            }
        }
        tvSocket?.on("schedule_add") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                scheduleAdd.onNext(it[0].toString())
            }
        }
        tvSocket?.on("schedule_remove") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                scheduleRemove.onNext(it[0].toString())
            }
        }
        tvSocket?.on("schedule_first_blood") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                firstBlood.onNext(it[0].toString())
            }
        }
        tvSocket?.on("schedule_ten_kills") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                tenKills.onNext(it[0].toString())
            }
        }

        tvSocket?.on("schedule_five_kills") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                fiveKills.onNext(it[0].toString())
            }
        }
        tvSocket?.on("schedule_win_side") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                winner.onNext(it[0].toString())
            }
        }
        tvSocket?.on(Socket.EVENT_DISCONNECT) {
            // A live-score disconnect is only logged; no subject is notified.
            Logger.error("直播服务器断开连接！")
        }
        tvSocket?.on(Socket.EVENT_ERROR) { data ->
            Logger.error("直播服务器出错！")
            socketDisconnect.onNext(true)
            Logger.error(data)
        }
        tvSocket?.connect()
    }

    /******************************发送事件******************************/

    fun sendGift(gift: String, count: Int) {
        // Emitted on the chat socket; if connectChat has not run or disconnectChat cleared it, the
        // safe call sends nothing.
        val data = JSONObject().apply {
            put("name", gift)
            put("count", count)
        }
        chatSocket?.emit("send_gift", data)
    }

    fun forbidUser(id: String, minutes: Int, text: String) {
        val data = JSONObject().apply {
            // Field names must match what the server reads for forbidden_user.
            put("minutes", minutes)
            put("user_id", id)
            put("text", text)
        }
        chatSocket?.emit("forbidden_user", data)
    }

    fun sendMessage(msg: String) {
        val data = JSONObject().apply {
            put("message", msg)
        }
        // Same null handling as sendGift: nothing is sent without a chat socket.
        chatSocket?.emit("send_message", data)
    }


    /******************************回调******************************/

    fun getChatErr(): PublishSubject<String> {
        return chatErr
    }

    fun getChatMessage(): PublishSubject<String> {
        return chatMessage
    }

    fun getChatStatus(): PublishSubject<String> {
        return chatStatus
    }

    fun getScheduleTip(): PublishSubject<String> {
        return scheduleTip
    }

    fun getChatTip(): PublishSubject<String> {
        return chatTip
    }

    fun getFirstBlood(): PublishSubject<String> {
        return firstBlood
    }

    fun getFiveKills(): PublishSubject<String> {
        return fiveKills
    }

    fun getForbidden(): PublishSubject<String> {
        return forbidden
    }

    override fun onDestroy() {
        // Closes both connections so their reconnect loops stop once the service goes away.
        disconnectTv()
        disconnectChat()
        super.onDestroy()
    }

    /******************************工具******************************/

    fun setBaseUrl(url: String) {
        this.baseUrl = url
    }

    fun disconnectTv() {
        // Setting the field to null after disconnect lets getConnectionState report "none" and
        // makes the next connect build a new socket.
        tvSocket?.disconnect()
        tvSocket = null
    }

    fun disconnectChat() {
        chatSocket?.disconnect()
        chatSocket = null
    }

    fun getGift(): PublishSubject<String> = gift

    fun getLog(): PublishSubject<String> = log

    fun getMatchInfo(): PublishSubject<String> = matchInfo

    fun getScheduleChange(): PublishSubject<String> = scheduleChange

    fun getScheduleAdd(): PublishSubject<String> = scheduleAdd

    fun getSchedule(): PublishSubject<String> = schedule

    fun getScheduleRemove(): PublishSubject<String> = scheduleRemove

    fun getScoreboard(): PublishSubject<String> = scoreboard

    fun getSocketDisconnect(): PublishSubject<Boolean> = socketDisconnect

    fun getWinner(): PublishSubject<String> = winner

    fun getTenKills(): PublishSubject<String> = tenKills

    fun getConnectionState(): String {
        // The tv socket takes precedence: if both sockets exist, only the tv state is reported.
        // Example: a connected tv socket in room "dota2" gives
        // {"type":"tv","connect":true,"roomId":"dota2"}.
        return when {
            tvSocket != null -> """{"type":"tv","connect":${tvSocket!!.connected()},"roomId":"$gameCategory"}"""
            chatSocket != null -> """{"type":"chat","connect":${chatSocket!!.connected()}}"""
            else -> """{"type":"none","connect":false}"""
        }
    }

    inner class SocketBinder() : Binder() {
        /**
         * Returns the running service instance itself, so callers bound in the same process call
         * its methods directly.
         */
        fun getService() = this@SocketService
    }



}
