package com.zalnoza.autocallcompanion

import android.os.Looper
import com.zalnoza.autocallcompanion.server.HttpServerService
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/** What the tests and the start do in Android's place: start services, run the main looper. */
object Host {

    /** The media device's part: every source plays for [ms]. */
    fun mediaPlaysFor(ms: Int) =
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(ms, 0) }

    /** Android creates and starts the service that the app asked for with startService. */
    fun startRequestedHttpService(): ServiceController<HttpServerService> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        return Robolectric.buildService(HttpServerService::class.java, intent).create().startCommand(0, 1)
    }

    /** Runs the main looper, its clock about in step with real time, until [done] or [seconds] pass. */
    fun runUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        repeat(seconds * 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun apiToken() = HttpServerService.apiToken(RuntimeEnvironment.getApplication())

    /** A request to the app's HTTP API, with its token, from another thread while the main looper runs. */
    fun http(method: String, path: String, body: String? = null, token: String? = apiToken()): Pair<Int, String> {
        val pool = Executors.newSingleThreadExecutor()
        try {
            val answer = pool.submit<Pair<Int, String>> {
                val conn = URL("http://127.0.0.1:${HttpServerService.PORT}$path").openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.setRequestProperty("Content-Type", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
                conn.responseCode to stream.bufferedReader().readText()
            }
            runUntil { answer.isDone }
            return answer.get()
        } finally {
            pool.shutdown()
        }
    }
}
