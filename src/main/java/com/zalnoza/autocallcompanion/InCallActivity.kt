/*
 * Shows one call's number, status and running duration, and forwards button presses to
 * CallManager. Registering as a CallManager listener at the end of onCreate delivers the current
 * call at once. onCallChanged then rewrites the text, swaps the answer/reject and hangup buttons,
 * and records when the call first turns ACTIVE. onAudioStateChanged copies the mute and speaker
 * flags and dims the buttons to match. A main-looper Runnable re-posts itself every 500 ms to
 * redraw the duration until onDestroy removes it along with the listener.
 */
package com.zalnoza.autocallcompanion

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class InCallActivity : AppCompatActivity(), CallManager.Listener {

    private lateinit var tvNumber: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvDuration: TextView
    private lateinit var btnHangup: Button
    private lateinit var btnAnswer: Button
    private lateinit var btnReject: Button
    private lateinit var btnMute: ImageButton
    private lateinit var btnSpeaker: ImageButton
    private lateinit var btnKeypad: ImageButton
    private lateinit var btnUsbRoute: ImageButton
    private lateinit var keypadGroup: View

    private val handler = Handler(Looper.getMainLooper())
    /**
     * 0 means the call has not been ACTIVE yet, and updateDuration shows empty text while it stays
     * 0.
     */
    private var callStartedAt = 0L
    /**
     * Local copies of the mute and speaker state: flipped on click and overwritten by each
     * audio-state broadcast.
     */
    private var isMuted = false
    private var isSpeaker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_call)

        tvNumber = findViewById(R.id.tv_number)
        tvStatus = findViewById(R.id.tv_status)
        tvDuration = findViewById(R.id.tv_duration)
        btnHangup = findViewById(R.id.btn_hangup)
        btnAnswer = findViewById(R.id.btn_answer)
        btnReject = findViewById(R.id.btn_reject)
        btnMute = findViewById(R.id.btn_mute)
        btnSpeaker = findViewById(R.id.btn_speaker)
        btnKeypad = findViewById(R.id.btn_keypad)
        btnUsbRoute = findViewById(R.id.btn_usb)
        keypadGroup = findViewById(R.id.keypad_group)

        btnHangup.setOnClickListener { CallManager.hangup() }
        btnAnswer.setOnClickListener { CallManager.answer() }
        btnReject.setOnClickListener { CallManager.reject() }
        // The flag flips before it is sent, so the button dims or brightens at once without
        // waiting for an audio-state callback.
        btnMute.setOnClickListener { isMuted = !isMuted; CallManager.mute(isMuted); updateButtons() }
        btnSpeaker.setOnClickListener { isSpeaker = !isSpeaker; CallManager.setSpeaker(isSpeaker); updateButtons() }
        btnKeypad.setOnClickListener {
            // Any visibility other than VISIBLE, including INVISIBLE, counts as hidden and becomes
            // VISIBLE.
            val show = keypadGroup.visibility != View.VISIBLE
            keypadGroup.visibility = if (show) View.VISIBLE else View.GONE
        }
        btnUsbRoute.setOnClickListener { CallManager.forceUsbHeadset() }

        // Look up the key ids by name; the results are not used
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#").forEach { d ->
            if (resources.getIdentifier("k_$d", "id", packageName) == 0) {
                val c = when (d) {
                    "*" -> "_star"
                    "#" -> "_hash"
                    else -> d
                }
                resources.getIdentifier("k$c", "id", packageName)
            }
        }

        // Wire the 12 DTMF keys
        mapOf(
            R.id.k_1 to '1', R.id.k_2 to '2', R.id.k_3 to '3',
            R.id.k_4 to '4', R.id.k_5 to '5', R.id.k_6 to '6',
            R.id.k_7 to '7', R.id.k_8 to '8', R.id.k_9 to '9',
            R.id.k_star to '*', R.id.k_0 to '0', R.id.k_hash to '#'
        ).forEach { (id, ch) ->
            findViewById<Button>(id).setOnClickListener { CallManager.playDtmf(ch) }
        }

        // Must come after every view is bound, because addListener calls onCallChanged
        // synchronously and that writes to the views.
        CallManager.addListener(this)
        handler.post(tick)
    }

    override fun onDestroy() {
        super.onDestroy()
        CallManager.removeListener(this)
        // Without this the tick Runnable would keep re-posting itself after the activity is gone.
        handler.removeCallbacks(tick)
    }

    override fun onCallChanged(call: Call?) {
        // A null call shows the ended status, then closes the screen 1.2 s later so the text can
        // be read.
        if (call == null) {
            tvStatus.text = "통화 종료"
            handler.postDelayed({ finish() }, 1200)
            return
        }
        // Uses the handle's scheme-specific part, e.g. "tel:5551234" becomes "5551234"; shows a
        // dash when there is no handle.
        tvNumber.text = call.details.handle?.schemeSpecificPart ?: "—"
        val st = call.state
        tvStatus.text = when (st) {
            Call.STATE_NEW, Call.STATE_CONNECTING -> "연결 중..."
            Call.STATE_DIALING -> "📞 다이얼링"
            Call.STATE_RINGING -> "📲 수신 콜"
            Call.STATE_HOLDING -> "⏸ 보류 중"
            Call.STATE_ACTIVE -> "✅ 통화 중 (USB 헤드셋)"
            Call.STATE_DISCONNECTED -> "통화 종료"
            Call.STATE_DISCONNECTING -> "끊는 중..."
            else -> "상태: $st"
        }

        // Start duration timer when call becomes ACTIVE
        if (st == Call.STATE_ACTIVE && callStartedAt == 0L) {
            // Set only on the first ACTIVE state, so a later return to ACTIVE (e.g. after hold)
            // keeps the original start and held time still counts.
            callStartedAt = System.currentTimeMillis()
        }

        // Show answer/reject for incoming, hangup for outgoing/active
        if (st == Call.STATE_RINGING) {
            // Ringing shows only answer and reject; every other state, including DISCONNECTED,
            // shows only hangup.
            btnHangup.visibility = View.GONE
            btnAnswer.visibility = View.VISIBLE
            btnReject.visibility = View.VISIBLE
        } else {
            btnHangup.visibility = View.VISIBLE
            btnAnswer.visibility = View.GONE
            btnReject.visibility = View.GONE
        }
    }

    override fun onAudioStateChanged(state: CallAudioState?) {
        // A null state is ignored and the previous flags stay.
        state ?: return
        isMuted = state.isMuted
        // Any route other than speaker, the wired headset included, counts as speaker off.
        isSpeaker = state.route == CallAudioState.ROUTE_SPEAKER
        updateButtons()
    }

    private fun updateButtons() {
        btnMute.alpha = if (isMuted) 1.0f else 0.55f
        btnSpeaker.alpha = if (isSpeaker) 1.0f else 0.55f
    }

    private val tick = object : Runnable {
        override fun run() {
            updateDuration()
            // Reschedules itself every 500 ms, half the displayed unit, so the seconds display
            // does not skip a value.
            handler.postDelayed(this, 500)
        }
    }

    private fun updateDuration() {
        if (callStartedAt == 0L) {
            tvDuration.text = ""
            return
        }
        // Whole seconds, e.g. 125,400 ms elapsed gives 125 s, shown as "02:05".
        val secs = (System.currentTimeMillis() - callStartedAt) / 1000
        // Minutes do not roll into hours: 3,700 s shows as "61:40".
        tvDuration.text = "%02d:%02d".format(secs / 60, secs % 60)
    }
}
