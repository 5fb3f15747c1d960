/*
 * Runs an HTTP API on port 9876 inside a foreground service and holds a partial wake lock so
 * requests can be served while the phone sleeps. Each request passes through ApiServer.serve into
 * dispatch, which checks a bearer token (except for /api/health), maps the path to a CallManager
 * or AutocallInCallService call, and answers with JSON. The service also registers as a
 * CallManager listener. Call and audio changes become server-sent event frames that broadcastEvent
 * writes into one pipe per /api/events subscriber, and NanoHTTPD streams the other end of each
 * pipe as a chunked response. The sseClients list is shared between listener callbacks and request
 * threads.
 */
package com.zalnoza.autocallcompanion.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zalnoza.autocallcompanion.AutocallInCallService
import com.zalnoza.autocallcompanion.BuildConfig
import com.zalnoza.autocallcompanion.CallManager
import fi.iki.elonen.NanoHTTPD
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 외부 앱 ↔ 폰 통신 HTTP 서버 (NanoHTTPD :9876 · SSE 이벤트 push).
 *
 * Foreground Service + PARTIAL_WAKE_LOCK 으로 폰 슬립 중에도 :9876 listen 유지.
 */
class HttpServerService : Service(), CallManager.Listener {

    companion object {
        private const val TAG = "AutocallHTTP"
        private const val CHANNEL_ID = "autocall_http"
        private const val NOTIFICATION_ID = 4243
        const val PORT = 9876

        /** API 토큰 — 처음 부를 때 만들어 prefs 에 저장. /api/health 밖의 요청은 Authorization: Bearer <토큰> 필수. */
        fun apiToken(ctx: Context): String {
            val prefs = ctx.getSharedPreferences("autocall", Context.MODE_PRIVATE)
            prefs.getString("apiToken", null)?.let { return it }
            // 16 random bytes, each formatted as two lowercase hex digits, give a 32-character
            // token. Later calls return the stored value, so the token stays the same until the
            // prefs are cleared.
            val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            prefs.edit().putString("apiToken", token).apply()
            return token
        }
    }

    private var server: ApiServer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // SSE 구독 클라이언트
    data class SseClient(val output: OutputStream)
    /**
     * Each entry is the writing end of a pipe made in handleSse. Request threads add entries and
     * broadcastEvent removes them, so the copy-on-write list lets iteration run over a snapshot
     * while other threads change it.
     */
    private val sseClients = CopyOnWriteArrayList<SseClient>()

    override fun onCreate() {
        super.onCreate()
        startForegroundService()
        acquireWakeLock()
        try {
            server = ApiServer(this).apply {
                // At most 16 connections are handled at once. An open event stream keeps its pool
                // thread busy for as long as the subscriber stays connected, so subscribers count
                // against this limit.
                setAsyncRunner(FixedThreadPoolRunner(16))
                // Sets a 60-second socket read timeout, and false keeps the listener thread
                // non-daemon.
                start(60_000, false)
            }
            Log.i(TAG, "HTTP server listening on :$PORT")
        } catch (e: Exception) {
            Log.e(TAG, "HTTP start fail", e)
        }
        /**
         * From here on, CallManager callbacks reach broadcastEvent, which writes to every
         * subscriber on the caller's thread.
         */
        CallManager.addListener(this)
    }

    /**
     * PARTIAL_WAKE_LOCK 으로 폰 슬립 시에도 CPU 살아있게.
     */
    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Autocall::HttpServer",
            ).apply { acquire() }          // timeout 없음 (service 죽을 때만 release)
            Log.i(TAG, "WakeLock acquired")
        } catch (e: Exception) {
            Log.w(TAG, "WakeLock fail: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            // Releasing a wake lock that is not held throws, so only a held lock is released.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {}
        wakeLock = null
    }

    override fun onDestroy() {
        super.onDestroy()
        CallManager.removeListener(this)
        releaseWakeLock()
        // Stopping closes the listening socket and, through FixedThreadPoolRunner.closeAll, every
        // connection still open.
        try { server?.stop() } catch (e: Exception) {}
        sseClients.clear()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand flags=$flags startId=$startId")
        // START_STICKY — 시스템이 kill 후 재시작
        return START_STICKY
    }

    /**
     * 사용자가 최근 앱에서 swipe 하면 자신을 다시 foreground service 로 시작.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "onTaskRemoved - service stays alive")
        val restart = Intent(applicationContext, HttpServerService::class.java)
        // If this instance is still alive, onCreate is not run again and only onStartCommand is
        // called, so the server and wake lock are not created twice.
        applicationContext.startForegroundService(restart)
        super.onTaskRemoved(rootIntent)
    }

    /** 알림 채널 생성 후 foreground 로 전환. */
    private fun startForegroundService() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second channel, so a restarted
        // service can call this again. IMPORTANCE_MIN keeps the required ongoing notification
        // unobtrusive.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Autocall HTTP", NotificationManager.IMPORTANCE_MIN)
        )
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Autocall HTTP API v${BuildConfig.VERSION_NAME}")
            .setContentText("Listening on :$PORT · ${BuildConfig.BUILD_TIME}")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true).build()
        startForeground(NOTIFICATION_ID, n)
    }

    // ─── CallManager.Listener ───
    override fun onCallChanged(call: Call?) {
        // A null call is sent as {"state":"IDLE"}.
        broadcastEvent("CALL_STATE", stateJson(call).toString())
    }

    override fun onAudioStateChanged(state: CallAudioState?) {
        state ?: return
        val o = JSONObject().apply {
            // route holds CallAudioState route bits, and supported is a mask of every route that
            // is currently available.
            put("route", state.route); put("isMuted", state.isMuted); put("supported", state.supportedRouteMask)
        }
        broadcastEvent("AUDIO_STATE", o.toString())
    }

    // ─── 명령 디스패치 (NanoHTTPD) ───
    inner class ApiServer(val ctx: Context) : NanoHTTPD(PORT) {
        /**
         * The token is read once, when the server is built. It is later compared with
         * MessageDigest.isEqual, which does not stop at the first byte that differs.
         */
        private val auth = "Bearer ${apiToken(ctx)}".toByteArray()

        override fun serve(session: IHTTPSession): Response = try {
            dispatch(session)
        } catch (e: Exception) {
            Log.e(TAG, "HTTP error", e)
            // Any exception from a handler, including one from body parsing, becomes a 500
            // response that carries the exception message.
            json(Response.Status.INTERNAL_ERROR, mapOf("error" to e.message))
        }

        private fun dispatch(s: IHTTPSession): Response {
            val path = s.uri; val method = s.method
            Log.i(TAG, "$method $path")
            // A missing header becomes an empty string, which never matches "Bearer " plus 32 hex
            // digits.
            val authorized = MessageDigest.isEqual(auth, s.headers["authorization"].orEmpty().toByteArray())
            return when {
                // This branch comes before the authorization check in the when, so health answers
                // without a token. Moving the check above it would require the token here too.
                path == "/api/health" -> json(Response.Status.OK, mapOf(
                    "ok" to true, "version" to BuildConfig.VERSION_NAME,
                    "buildTime" to BuildConfig.BUILD_TIME,
                    "deviceModel" to android.os.Build.MODEL,
                    "androidVersion" to android.os.Build.VERSION.RELEASE,
                ))
                // 본문은 읽지 않으므로 연결을 닫는다 (keep-alive 로 다음 요청에 섞이지 않게)
                !authorized -> json(Response.Status.UNAUTHORIZED, mapOf("error" to "토큰 없음 또는 틀림")).apply { closeConnection(true) }
                path == "/api/dial" && method == Method.POST -> handleDial(s)
                path == "/api/hangup" && method == Method.POST -> handleHangup()
                path == "/api/answer" && method == Method.POST -> { CallManager.answer(); json(Response.Status.OK, mapOf("ok" to true)) }
                // Unlike the command routes, state and events are served for any HTTP method.
                path == "/api/state" -> json(Response.Status.OK, jsonToMap(stateJson(CallManager.getCurrentCall())))
                path == "/api/events" -> handleSse(s)
                path == "/api/force-usb" && method == Method.POST -> { CallManager.forceUsbHeadset(); json(Response.Status.OK, mapOf("ok" to true)) }
                path == "/api/mute" && method == Method.POST -> {
                    // A missing or unparsable body gives an empty object, so "on" defaults to true
                    // and an empty POST mutes.
                    val body = readJson(s); val on = body.optBoolean("on", true)
                    CallManager.mute(on); json(Response.Status.OK, mapOf("ok" to true, "muted" to on))
                }
                path == "/api/play-ment" && method == Method.POST -> handlePlayMent(s)
                path == "/api/stop-ment" && method == Method.POST -> {
                    // This is the same entry point that play-ment uses, but with true instead of
                    // false and with no URL.
                    AutocallInCallService.playMentExternal(this@HttpServerService, true)
                    json(Response.Status.OK, mapOf("ok" to true))
                }
                else -> json(Response.Status.NOT_FOUND, mapOf("error" to "no route", "uri" to path))
            }
        }

        private fun handleDial(s: IHTTPSession): Response {
            val body = readJson(s)
            // Removes everything except digits, +, * and #. For example, "+82 (10) 1234-5678"
            // becomes "+821012345678". A number with none of these characters is left empty and
            // gets a 400.
            val num = body.optString("number").replace(Regex("[^\\d+*#]"), "")
            if (num.isEmpty()) return json(Response.Status.BAD_REQUEST, mapOf("error" to "number 필수"))
            val intent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.parse("tel:$num"); flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            return try {
                // ACTION_CALL places the call without a confirmation screen. Without the
                // CALL_PHONE permission, startActivity throws SecurityException, which is reported
                // as 403.
                ctx.startActivity(intent)
                json(Response.Status.OK, mapOf("ok" to true, "number" to num))
            } catch (e: SecurityException) {
                json(Response.Status.FORBIDDEN, mapOf("error" to "CALL_PHONE 권한 없음"))
            }
        }

        private fun handleHangup(): Response {
            CallManager.hangup(); return json(Response.Status.OK, mapOf("ok" to true))
        }

        private fun handlePlayMent(s: IHTTPSession): Response {
            val body = readJson(s)
            // With null as the fallback, a missing mentUrl is passed on as null rather than as an
            // empty string.
            val url = body.optString("mentUrl", null)
            AutocallInCallService.playMentExternal(this@HttpServerService, false, url)
            return json(Response.Status.OK, mapOf("ok" to true))
        }

        private fun handleSse(s: IHTTPSession): Response {
            val out = PipedOutputStream()
            // The pipe buffers 8192 bytes. When it is full, writes block until NanoHTTPD reads
            // from the pipe and sends the data to the client.
            val inStream = PipedInputStream(out, 8192)
            sseClients.add(SseClient(out))
            // The HELLO frame is written first so it comes before the state snapshot. The
            // broadcast that follows sends the current state to every subscriber, not only the new
            // one.
            try { out.write("event: HELLO\ndata: {\"ok\":true}\n\n".toByteArray()); out.flush() }
            catch (_: Exception) {}
            // 현재 통화 상태 즉시 push
            broadcastEvent("CALL_STATE", stateJson(CallManager.getCurrentCall()).toString())
            // A chunked response needs no length, so the body keeps streaming for as long as the
            // pipe stays open.
            val resp = newChunkedResponse(Response.Status.OK, "text/event-stream", inStream)
            resp.addHeader("Cache-Control", "no-cache")
            resp.addHeader("Connection", "keep-alive")
            return resp
        }

        // 유틸
        private fun readJson(s: IHTTPSession): JSONObject {
            val files = HashMap<String, String>()
            // For a body that is not form-encoded, NanoHTTPD stores the raw text under postData.
            // An absent or malformed body yields an empty object, so each handler falls back to
            // its defaults.
            s.parseBody(files)
            val raw = files["postData"] ?: ""
            return try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
        }

        private fun json(status: Response.Status, data: Map<String, Any?>): Response {
            val r = newFixedLengthResponse(status, "application/json", JSONObject(data).toString())
            // Lets browser pages from any origin read every JSON response.
            r.addHeader("Access-Control-Allow-Origin", "*")
            return r
        }
    }

    /**
     * 고정 크기 스레드풀 AsyncRunner (daemon 스레드).
     */
    class FixedThreadPoolRunner(private val poolSize: Int) : NanoHTTPD.AsyncRunner {
        /**
         * Daemon threads do not keep the process alive by themselves.
         */
        private val pool = Executors.newFixedThreadPool(poolSize) { r ->
            Thread(r, "nano-http-${Math.random()}").apply { isDaemon = true }
        }
        /**
         * exec adds each connection handler and closed removes it, so closeAll can close any
         * connections that are still open.
         */
        private val running = mutableListOf<NanoHTTPD.ClientHandler>()

        override fun closeAll() {
            // Iterates over a copy because closing a handler leads to closed(), which removes it
            // from this same list.
            for (h in running.toList()) {
                try { h.close() } catch (_: Exception) {}
            }
            pool.shutdownNow()
        }

        override fun closed(clientHandler: NanoHTTPD.ClientHandler) {
            synchronized(running) { running.remove(clientHandler) }
        }

        override fun exec(clientHandler: NanoHTTPD.ClientHandler) {
            synchronized(running) { running.add(clientHandler) }
            pool.execute(clientHandler)
        }
    }

    private fun stateJson(c: Call?): JSONObject {
        val o = JSONObject()
        if (c == null) { o.put("state", "IDLE"); return o }
        o.put("state", stateName(c.state))
        // For "tel:0101234", schemeSpecificPart is "0101234". A missing handle or caller name
        // becomes an empty string.
        o.put("number", c.details.handle?.schemeSpecificPart ?: "")
        o.put("callerName", c.details.callerDisplayName ?: "")
        o.put("ts", System.currentTimeMillis())
        return o
    }

    private fun stateName(s: Int) = when (s) {
        Call.STATE_ACTIVE -> "ACTIVE"; Call.STATE_RINGING -> "RINGING"; Call.STATE_DIALING -> "DIALING"
        Call.STATE_HOLDING -> "HOLDING"; Call.STATE_DISCONNECTED -> "DISCONNECTED"
        Call.STATE_CONNECTING -> "CONNECTING"; Call.STATE_DISCONNECTING -> "DISCONNECTING"
        // States without a name here keep their number, so STATE_SELECT_PHONE_ACCOUNT becomes
        // "S_8".
        Call.STATE_NEW -> "NEW"; else -> "S_$s"
    }

    private fun broadcastEvent(type: String, data: String) {
        // client 별 write — 실패한 client 는 모아서 제거
        val payload = "event: $type\ndata: $data\n\n".toByteArray()
        val dead = mutableListOf<SseClient>()
        for (c in sseClients) {
            try {
                // A full pipe makes this write block, which holds up the caller. A write fails
                // once the reading side has been closed.
                c.output.write(payload)
                c.output.flush()
            } catch (_: Exception) {
                // Failed clients are collected and removed after the loop, in a single removeAll.
                dead.add(c)
            }
        }
        // 죽은 client 자동 cleanup
        sseClients.removeAll(dead)
    }

    private fun jsonToMap(j: JSONObject): Map<String, Any?> {
        val m = mutableMapOf<String, Any?>()
        // Values keep their JSON types, so json() rebuilds the same object for /api/state.
        j.keys().forEach { k -> m[k] = j.get(k) }
        return m
    }
}
