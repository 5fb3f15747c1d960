package com.zalnoza.autocallcompanion

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile

/**
 * Holds the current call state and the call control logic (answer/reject/hangup/mute/speaker/USB route/DTMF).
 * Activities register listeners to be told about call and audio changes.
 */
object CallManager {

    interface Listener {
        fun onCallChanged(call: Call?)
        fun onAudioStateChanged(state: CallAudioState?)
    }

    private val listeners = mutableListOf<Listener>()
    private var currentCall: Call? = null
    var inCallService: InCallService? = null
        internal set

    /**
     * New listeners get the current call at once, so a screen opened mid-call shows its state
     * without waiting for the next change.
     */
    fun addListener(l: Listener) { listeners.add(l); l.onCallChanged(currentCall) }
    fun removeListener(l: Listener) { listeners.remove(l) }
    fun getCurrentCall(): Call? = currentCall

    fun setCall(call: Call?) {
        currentCall = call
        listeners.forEach { it.onCallChanged(call) }
    }

    fun broadcastAudioState(state: CallAudioState?) {
        listeners.forEach { it.onAudioStateChanged(state) }
    }

    // ---- Control logic ----
    fun mute(on: Boolean) { inCallService?.setMuted(on) }

    /** Toggle speaker <-> wired headset or earpiece */
    fun setSpeaker(on: Boolean) {
        // Turning the speaker off hands the choice between wired headset and earpiece to the
        // system.
        inCallService?.setAudioRoute(
            if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE
        )
    }

    /** Force the wired (USB) headset route */
    fun forceUsbHeadset() {
        inCallService?.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)
    }

    /** Play one DTMF tone down the call's audio path */
    fun playDtmf(c: Char) {
        // The tone is started and stopped back to back, so each press gives one short tone.
        currentCall?.playDtmfTone(c)
        currentCall?.stopDtmfTone()
    }

    fun hangup() { currentCall?.disconnect() }
    fun answer(videoState: Int = VideoProfile.STATE_AUDIO_ONLY) { currentCall?.answer(videoState) }
    /**
     * Declines without sending a text reply; with no current call this and the calls above do
     * nothing.
     */
    fun reject() { currentCall?.reject(false, null) }
}
