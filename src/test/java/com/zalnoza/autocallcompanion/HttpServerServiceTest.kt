/*
 * Checks HttpServerService over HTTP on its port while the main looper runs. The service stays in
 * the foreground holding a wake lock, guards its API with a bearer token, streams call and audio
 * changes as events, and plays and stops the ment on request. Setting up MainActivity makes the
 * app ask for the service, which Host.startRequestedHttpService then creates and starts. Every
 * test destroys the service afterwards.
 */
package com.zalnoza.autocallcompanion

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import com.zalnoza.autocallcompanion.server.HttpServerService
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import telecom.TelecomHost

@RunWith(RobolectricTestRunner::class)
class HttpServerServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The init block sits between the fields because initializers run in order, so MainActivity
     * has asked for the service before the next field reads that request.
     */
    init { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val service = Host.startRequestedHttpService()

    @After
    fun stop() { service.destroy() }

    @Test
    fun serviceRunsInTheForegroundAndAnswersTheApi() {
        assertEquals(4243, shadowOf(service.get()).lastForegroundNotificationId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val health = Host.http("GET", "/api/health")
        assertEquals(200, health.first)
        assertEquals("0.7.0", JSONObject(health.second).getString("version"))
        assertEquals("IDLE", JSONObject(Host.http("GET", "/api/state").second).getString("state"))
        // An unknown path gets 404, and a dial body without a number gets 400.
        assertEquals(404, Host.http("GET", "/api/nothing").first)
        assertEquals(400, Host.http("POST", "/api/dial", "{}").first)
        // A missing or wrong token is refused with 401, and a refused dial starts no activity;
        // only health answers without a token.
        assertEquals(401, Host.http("POST", "/api/dial", """{"number":"0101"}""", token = null).first)
        assertEquals(401, Host.http("POST", "/api/hangup", token = "wrong").first)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(200, Host.http("GET", "/api/health", token = null).first)

        val dial = Host.http("POST", "/api/dial", """{"number":"010-1234-5678"}""")
        // The number comes back with its dashes removed, and the dial becomes an ACTION_CALL
        // intent with a tel: URI.
        assertEquals("01012345678", JSONObject(dial.second).getString("number"))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:01012345678", call.dataString)
    }

    @Test
    fun eventsStreamHelloThenEveryCallAndAudioChange() {
        val lines = LinkedBlockingQueue<String>()
        // Reading blocks for as long as the stream is open, so it runs on a daemon thread. Blank
        // separator lines are dropped, so each queued line is either an event line or a data line.
        Thread {
            val conn = URL("http://127.0.0.1:${HttpServerService.PORT}/api/events").openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer ${Host.apiToken()}")
            try {
                conn.inputStream.bufferedReader().forEachLine { if (it.isNotEmpty()) lines.add(it) }
            } catch (_: java.io.IOException) {} // the service stopped
        }.apply { isDaemon = true }.start()
        fun next(): String {
            var line: String? = null
            // Polls while the main looper keeps running. If no line arrives within Host.runUntil's
            // default 10 s, it returns nothing and the next assertion fails.
            Host.runUntil { lines.poll(10, TimeUnit.MILLISECONDS)?.also { line = it } != null }
            return line ?: "nothing"
        }
        // The second next() discards the HELLO data line. Right after HELLO the stream sends the
        // current call state, which is IDLE because no call exists yet.
        assertEquals("event: HELLO", next()); next()
        assertEquals("event: CALL_STATE", next())
        assertEquals("IDLE", JSONObject(next().removePrefix("data: ")).getString("state"))

        val inCall = Robolectric.buildService(AutocallInCallService::class.java).create()
        try {
            // A ringing call produces a CALL_STATE event carrying the number, followed by an
            // AUDIO_STATE event carrying a route.
            TelecomHost(inCall.get()).addCall("01012345678")
            assertEquals("event: CALL_STATE", next())
            val state = JSONObject(next().removePrefix("data: "))
            assertEquals("RINGING", state.getString("state"))
            assertEquals("01012345678", state.getString("number"))
            assertEquals("event: AUDIO_STATE", next())
            assertTrue(next().startsWith("data: {\"route\""))
        } finally {
            // Runs even when an assertion fails, so no call or in-call service is left behind for
            // other tests.
            CallManager.setCall(null)
            inCall.destroy()
        }
    }

    @Test
    fun playMentPlaysTheBundledGreetingAndStopMentStopsIt() {
        // Each play lasts 15 s, so the greeting is still STARTED when checked.
        Host.mediaPlaysFor(15_000)
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players.add(shadow) }
        assertEquals(200, Host.http("POST", "/api/play-ment", "{}").first)
        // Waits for the create listener in case the player is made only after the response
        // arrives.
        Host.runUntil { players.isNotEmpty() }
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        val greeting = Uri.parse("android.resource://${app.packageName}/${R.raw.greet_15s}")
        // An empty body carries no URL, so the bundled greet_15s resource is what plays.
        assertEquals(DataSource.toDataSource(app, greeting), players.single().dataSource)
        Host.http("POST", "/api/stop-ment")
        // stop-ment releases the player, which puts it in END; runUntil returns false if that does
        // not happen within 10 s.
        assertTrue(Host.runUntil { players.single().state == ShadowMediaPlayer.State.END })
    }
}
