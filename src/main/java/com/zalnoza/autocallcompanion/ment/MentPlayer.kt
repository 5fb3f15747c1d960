package com.zalnoza.autocallcompanion.ment

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalnoza.autocallcompanion.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 멘트(인사말) 재생기. URL 은 앱 캐시로 내려받아 재생하고, URL 이 없으면 번들된 greet_15s 를 재생한다.
 * MediaPlayer 는 늘 메인 스레드에서 만들고 다루며, 한 번에 하나만 재생한다.
 */
class MentPlayer(val context: Context) {

    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    /** Downloads [url] off the main thread, then plays it; [onError] gets a failed download or playback. */
    fun playPreview(url: String, onDone: () -> Unit, onError: (Exception) -> Unit) {
        Thread {
            try {
                val file = download(url)
                main.post { start({ setDataSource(file.absolutePath) }, onDone, onError) }
            } catch (e: Exception) {
                onError(e)
            }
        }.start()
    }

    /** Plays [url], or the bundled greeting when it is null. */
    fun play(url: String?) {
        val onError: (Exception) -> Unit = { e -> Log.w(TAG, "멘트 재생 실패: $url", e) }
        if (url != null) return playPreview(url, {}, onError)
        val bundled = Uri.parse("android.resource://${context.packageName}/${R.raw.greet_15s}")
        main.post { start({ setDataSource(context, bundled) }, {}, onError) }
    }

    fun stop() {
        main.post { player?.let(::release) }
    }

    private fun download(url: String): File {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code: $url")
            val file = File(context.cacheDir, "ment-" + (Uri.parse(url).lastPathSegment ?: "download"))
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } finally {
            conn.disconnect()
        }
    }

    private fun start(source: MediaPlayer.() -> Unit, onDone: () -> Unit, onError: (Exception) -> Unit) {
        player?.let(::release)
        val mp = MediaPlayer()
        player = mp
        try {
            mp.source()
            mp.setOnCompletionListener { release(mp); onDone() }
            mp.setOnErrorListener { _, what, extra ->
                release(mp); onError(IOException("MediaPlayer error $what/$extra")); true
            }
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            release(mp)
            onError(e)
        }
    }

    private fun release(mp: MediaPlayer) {
        mp.release()
        if (player === mp) player = null
    }

    companion object {
        private const val TAG = "AutocallMent"
    }
}
