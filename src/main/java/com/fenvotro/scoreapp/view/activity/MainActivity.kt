/*
 * MainActivity hosts the Flutter UI and connects it to native features in both directions. A
 * single method channel dispatches Dart calls by name to sharing and sign-in helpers, the APK
 * update download and install, a bound SocketService, push aliases, analytics and a few window
 * actions. A set of event channels streams the service's observables back to Dart. onCreate
 * registers the method channel, starts binding the service and clears old APKs; the event channels
 * are registered only once the binding delivers the service. Rx subscriptions are tied to this
 * activity as DisposableHost, and onDestroy disposes them, unbinds the service and cancels any
 * download.
 */
package com.fenvotro.scoreapp.view.activity

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.annotation.NonNull
import app.score.base.pay.PayHelper
import app.download.ApkUpdater
import app.download.BrowserLauncher
import app.download.ContactHelper
import app.download.DisposableHost
import app.download.DownloadListener
import app.download.NotificationHelper
import app.download.NetworkUtils
import app.download.ShareHelper
import app.download.asyncSwitch
import app.download.disposable
import app.download.uiObs
import com.fenvotro.scoreapp.view.service.SocketService
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.io.File

/**
 * Implementing DisposableHost is what lets the Rx chains below call disposable(this); onDestroy's
 * dispose() ends them together.
 */
class MainActivity : FlutterActivity(), DisposableHost {

    /**
     * Assigned in bindSocketService during onCreate and needed again by unbindService in
     * onDestroy, so it is always set before either use.
     */
    private lateinit var socketConnect: ServiceConnection
    /**
     * Set only in onServiceConnected, which arrives asynchronously after bindService. Any channel
     * handler that touches it earlier throws UninitializedPropertyAccessException, which is why
     * Dart can ask scoreMethod_isServiceConnected first.
     */
    private lateinit var socketService: SocketService

    /**
     * Turned on by the download listener's onStart and off by onFailure or onSuccess;
     * scoreMethod_isDownloading reports it to Dart.
     */
    private var isDownloading = false
    private lateinit var sharePre: SharedPreferences

    /**
     * Holds the subscriptions registered through disposable(this) for the activity's lifetime.
     */
    override val rxComposite = CompositeDisposable()

    /**
     * Only delegates to FlutterActivity; the channels are set up in onCreate instead.
     */
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
    }

    /**
     * Passes activity results on to the share SDK so the screens it opens for sharing or
     * third-party login can return their outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The order matters: super.onCreate creates the Flutter engine that registerMethodChannel
     * reads, and the service binding only completes after this method returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerMethodChannel()
        bindSocketService()
        // Runs on every creation of this activity, not only on the first launch of the app.
        PushAgent.getInstance(this).onAppStart()
        // The file is private to this activity and holds the "appVer<verCode>" download flags. It
        // is assigned after the channel is registered, but handlers only run after onCreate
        // returns, so scoreMethod_update always sees it set.
        sharePre = getPreferences(Context.MODE_PRIVATE)
        // Runs once per creation, so leftover APK files are cleaned up each time the activity
        // starts.
        checkUpdate()
    }

    /**
     * The single item exists only to run deleteOldApks inside an Rx chain, so the work follows the
     * scheduling chosen by asyncSwitch and is dropped if the activity is destroyed first.
     * subscribe() ignores the emitted value.
     */
    private fun checkUpdate() {
        Observable.just(1)
                .doOnNext { ApkUpdater.deleteOldApks(this) }
                .disposable(this)
                .asyncSwitch()
                .subscribe()
    }

    private fun registerMethodChannel() {
        // flutterEngine is created by super.onCreate, which is why onCreate calls this only after
        // it.
        val binaryMessenger = flutterEngine?.dartExecutor?.binaryMessenger
        // Each branch must answer result exactly once, either at once or later from a callback. A
        // required argument read with !! throws when Dart omits it. The Flutter channel catches
        // that runtime exception and returns it to Dart as an error instead of crashing.
        MethodChannel(binaryMessenger, "scoreMethod_channelName").setMethodCallHandler { call, result ->
            when (call.method) {
                "scoreMethod_initSocket" -> {
                    // Needs the bound service; a call made before onServiceConnected fails as
                    // described at the socketService field.
                    socketService.setBaseUrl(call.argument("url")!!)
                    result.success(true)
                }

                "scoreMethod_share" -> {
                    // The reply is sent asynchronously from the helper's callback with its value.
                    // imgPath and url may be null, while a missing title or text throws.
                    ShareHelper.share(this
                            , call.argument("title")!!
                            , call.argument("text")!!
                            , call.argument("imgPath")
                            , call.argument("url")) { result.success(it) }
                }

                "scoreMethod_signWechat" -> ShareHelper.signIn(this, SHARE_MEDIA.WEIXIN, result)
                "scoreMethod_signQQ" -> ShareHelper.signIn(this, SHARE_MEDIA.QQ, result)

                "scoreMethod_update" ->
                    downloadApk(call.argument("url")!!, call.argument<Number>("verCode")!!.toInt(), call.argument("isWifi")!!, result)
                "scoreMethod_installApk" -> {
                    // Dart integers can arrive as Integer or Long depending on their size, so the
                    // value is read as Number and narrowed with toInt().
                    ApkUpdater.install(this, call.argument<Number>("verCode")!!.toInt())
                    result.success(true)
                }
                "scoreMethod_isWifi" -> result.success(NetworkUtils.isWifi(this))
                "scoreMethod_isDownloading" -> result.success(isDownloading)

                "scoreMethod_openBrowser" -> {
                    // Replies true as soon as the launch is requested; the method returns no
                    // result to check.
                    BrowserLauncher.open(this, call.argument("url")!!)
                    result.success(true)
                }

                "scoreMethod_connectChat" -> {
                    // Missing arguments become "" or false instead of throwing, so an anonymous
                    // connect with no id or token still reaches the service.
                    socketService.connectChat(call.argument("id") ?: ""
                            , call.argument("token") ?: ""
                            , call.argument("needCsBoard") ?: false)
                    result.success(true)
                }
                "scoreMethod_bannedUser" -> {
                    // All three arguments are required; minutes is read as Number for the same
                    // reason as verCode above.
                    socketService.forbidUser(call.argument("id")!!, call.argument<Number>("minutes")!!.toInt(), call.argument("text")!!)
                    result.success(true)
                }

                "scoreMethod_connectTv" -> {
                    // room is passed through as it arrives and may be null; only the token is
                    // defaulted.
                    socketService.connectTv(call.argument("token") ?: "", call.argument("room"))
                    result.success(true)
                }

                "scoreMethod_sendChat" -> {
                    // A missing msg is sent as an empty string rather than rejected.
                    socketService.sendMessage(call.argument("msg") ?: "")
                    result.success(true)
                }
                "scoreMethod_sendGift" -> {
                    // count may be any Dart int and is narrowed with toInt() before it reaches the
                    // service.
                    socketService.sendGift(call.argument("gift")!!, call.argument<Number>("count")!!.toInt())
                    result.success(true)
                }

                "scoreMethod_disconnectChat" -> {
                    // Like the other socket calls, this replies true without waiting for the
                    // disconnect to finish.
                    socketService.disconnectChat()
                    result.success(true)
                }
                "scoreMethod_disconnectTv" -> {
                    // Ends only the TV connection; chat is closed separately through
                    // scoreMethod_disconnectChat.
                    socketService.disconnectTv()
                    result.success(true)
                }
                "scoreMethod_getSocketType" -> result.success(socketService.getConnectionState())

                "scoreMethod_isServiceConnected" -> result.success(this::socketService.isInitialized)

                "scoreMethod_email" -> result.success(ContactHelper.sendEmail(this, call.argument("email")!!))
                "scoreMethod_feedback" -> result.success(ContactHelper.feedbackByQQ(this
                        , call.argument("qqNum")!!
                        , call.argument("groupKey")))

                "scoreMethod_requestPay" -> PayHelper.requestPay(this, call.argument<Map<String, Any>>("order")!!) { result.success(it) }

                "scoreMethod_loginIn" -> {
                    // The alias callback's outcome is ignored and Dart gets true immediately,
                    // whether or not the push server accepted the alias.
                    PushAgent.getInstance(this).setAlias(call.argument("userId")
                            ?: "", "userId") { _, _ -> }
                    result.success(true)
                }
                "scoreMethod_loginOut" -> {
                    // Uses the same "userId" alias type as scoreMethod_loginIn, so the alias
                    // removed is the one set at login.
                    PushAgent.getInstance(this).deleteAlias(call.argument("userId")
                            ?: "", "userId") { _, _ -> }
                    result.success(true)
                }
                "scoreMethod_pageStart" -> {
                    // pageName may be null; Dart is expected to pair each start with a
                    // scoreMethod_pageEnd carrying the same name.
                    MobclickAgent.onPageStart(call.argument("pageName"))
                    result.success(true)
                }
                "scoreMethod_pageEnd" -> {
                    // Ends the timing of the page opened by the matching scoreMethod_pageStart
                    // call with the same name.
                    MobclickAgent.onPageEnd(call.argument("pageName"))
                    result.success(true)
                }
                "scoreMethod_reportError" -> {
                    // error is required and must be a String; it is sent to the analytics SDK as a
                    // reported error.
                    MobclickAgent.reportError(this, call.argument("error")!!)
                    result.success(true)
                }

                "scoreMethod_toast" -> {
                    // Any value type is accepted and converted with toString(); for a missing msg,
                    // Kotlin's Any?.toString() shows the text "null".
                    Toast.makeText(this, call.argument<Any>("msg").toString(), Toast.LENGTH_SHORT).show()
                    result.success(true)
                }

                "scoreMethod_taskToBack" -> {
                    // With false, the task moves back only when this activity is the root of its
                    // task; the Boolean it returns is dropped and Dart always gets true.
                    moveTaskToBack(false)
                    result.success(true)
                }
                "scoreMethod_popActivity" -> {
                    // MainActivity does not override onBackPressed, so this is the inherited
                    // FlutterActivity back handling.
                    super.onBackPressed()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * The result is answered once: at once when the version's flag is already set, otherwise from
     * the listener's onFailure or onSuccess. On a cellular connection the installer is also
     * launched straight away.
     */
    private fun downloadApk(url: String, verCode: Int, isWifi: Boolean, result: MethodChannel.Result) {
        // Stops any download still running before a new one starts, so repeated update calls do
        // not run side by side.
        ApkUpdater.cancel()

        val notificationHelper = NotificationHelper(this)
        val resultIntent = ApkUpdater.buildInstallIntent(this, verCode)
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0, so
        // an older notification cannot install a stale version.
        val pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // The APK of this version has already been downloaded completely
        if (sharePre.getBoolean("appVer$verCode", false)) {
            // The stored flag lets a finished download skip the network and go straight to the
            // install notification.
            notificationHelper.showNotification("APK下载完成", "点击安装", 100, pendingIntent)
            // Example: if appVer42 is true and isWifi is false, the notification is shown, the
            // installer opens at once, and Dart receives true.
            if (!isWifi) {
                ApkUpdater.install(this, verCode)
            }
            result.success(true)
        } else {
            // For verCode 42 this is <filesDir>/apk_download/42.apk. A file there without its flag
            // is treated as incomplete and is deleted before the download starts again.
            val path = filesDir.absolutePath + "/apk_download/$verCode.apk"
            val file = File(path)
            if (file.exists()) file.delete()

            // The listener closes over result and the PendingIntent built above, so whichever
            // callback runs last for this download answers the Dart call.
            ApkUpdater.download(this, url, verCode, isWifi, object : DownloadListener {
                override fun onStart() {
                    // onStart does not reply; Dart waits for success or failure.
                    this@MainActivity.isDownloading = true
                }

                override fun onFailure() {
                    // The flag is cleared before replying, so a scoreMethod_isDownloading that
                    // follows the reply already sees false.
                    this@MainActivity.isDownloading = false
                    result.success(false)
                    notificationHelper.showNotification("APK下载失败", "请检查网络后重试！", 100, null)
                }

                override fun onSuccess() {
                    // The in-memory state is reset first, then Dart is told, then the user is
                    // notified.
                    this@MainActivity.isDownloading = false
                    result.success(true)
                    notificationHelper.showNotification("APK下载完成", "点击安装", 100, pendingIntent)
                    if (!isWifi) {
                        // This uses the same rule as the cached case above: the installer opens
                        // automatically only when isWifi is false.
                        ApkUpdater.install(this@MainActivity, verCode)
                    }

                    // The flag is written only after a full success, so a failed or interrupted
                    // download leaves it unset and the next call downloads again. apply() updates
                    // memory at once and writes to disk later.
                    val editor = sharePre.edit()
                    editor.putBoolean("appVer$verCode", true)
                    editor.apply()
                }
            }, notificationHelper)
        }
    }

    /**
     * Runs only from onServiceConnected, so socketService is set before any stream is requested.
     * Each channel subscribes to its service observable when Dart starts listening and forwards
     * each item through the sink. onCancel does nothing, so every subscription lasts until
     * onDestroy calls dispose().
     */
    private fun registerEventChannels() {
        val binaryMessenger = flutterEngine?.dartExecutor?.binaryMessenger
        // The Dart name and the service getter do not always match by word, so check this mapping
        // before renaming either side.
        EventChannel(binaryMessenger, "scoreEvent_singleTvChanged").setStreamHandler(object : EventChannel.StreamHandler {
            // eventSink is nullable in this signature, so the safe call drops items rather than
            // throwing.
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getScheduleChange()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // Emits whatever getScheduleAdd produces; Dart listens under scoreEvent_tvAdd.
        EventChannel(binaryMessenger, "scoreEvent_tvAdd").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getScheduleAdd()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // This channel is paired with getScheduleRemove on the service side.
        EventChannel(binaryMessenger, "scoreEvent_tvRemove").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getScheduleRemove()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // This stream delivers getFirstBlood items under scoreEvent_firstBloodChanged.
        EventChannel(binaryMessenger, "scoreEvent_firstBloodChanged").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getFirstBlood()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getFiveKills is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_fiveKillsChanged").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getFiveKills()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getTenKills is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_tenKillsChanged").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getTenKills()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getWinner is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_winnerChanged").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getWinner()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // This stream carries getChatMessage items, the messages sent with scoreMethod_sendChat
        // passing through the service.
        EventChannel(binaryMessenger, "scoreEvent_chatMsg").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getChatMessage()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // scoreEvent_chatView is fed by getChatTip, while scoreEvent_chatTip further down is fed
        // by getScheduleTip.
        EventChannel(binaryMessenger, "scoreEvent_chatView").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getChatTip()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getChatErr is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_chatError").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getChatErr()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getChatStatus is the source of this channel; scoreMethod_getSocketType gives a one-off
        // state query instead.
        EventChannel(binaryMessenger, "scoreEvent_chatState").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getChatStatus()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getSchedule is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_scheduleInfo").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getSchedule()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getMatchInfo is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_matchInfo").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getMatchInfo()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getScoreboard is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_scoreboard").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getScoreboard()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getLog is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_csLog").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getLog()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // This channel takes its items from getScheduleTip, not from getChatTip.
        EventChannel(binaryMessenger, "scoreEvent_chatTip").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getScheduleTip()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // getSocketDisconnect is the source of this channel.
        EventChannel(binaryMessenger, "scoreEvent_socketDisConnect").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getSocketDisconnect()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // This stream carries getGift items, the gifts sent with scoreMethod_sendGift passing
        // through the service.
        EventChannel(binaryMessenger, "scoreEvent_gift").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getGift()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })

        // Streams getForbidden items, the outcome side of scoreMethod_bannedUser.
        EventChannel(binaryMessenger, "scoreEvent_forbid").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                socketService.getForbidden()
                        .disposable(this@MainActivity)
                        .uiObs()
                        .doOnNext { eventSink?.success(it) }
                        .subscribe()
            }

            override fun onCancel(o: Any?) {}
        })
    }

    /**
     * Binding is asynchronous: this returns before the service is available, and the connection
     * callbacks below do the rest.
     */
    private fun bindSocketService() {
        socketConnect = object : ServiceConnection {
            // Leaves socketService and the registered event channels untouched when the service
            // goes away.
            override fun onServiceDisconnected(name: ComponentName?) {}

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The cast assumes the binder comes from SocketService. A later reconnection runs
                // this again, and setStreamHandler then replaces each channel's handler.
                this@MainActivity.socketService = (service as SocketService.SocketBinder).getService()
                registerEventChannels()
            }
        }

        val intent = Intent(this, SocketService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running, so the service lasts at least
        // as long as this binding.
        bindService(intent, socketConnect, Context.BIND_AUTO_CREATE)
    }

    /**
     * Subscriptions are disposed first, so no observer is left on a service about to be unbound.
     * Then the download is cancelled and the share SDK released before the framework teardown.
     */
    override fun onDestroy() {
        dispose()
        unbindService(socketConnect)
        ApkUpdater.cancel()
        UMShareAPI.get(this).release()
        super.onDestroy()
    }
}
