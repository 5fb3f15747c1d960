/*
 * Drives AutocallInCallService through TelecomHost under Robolectric and checks what the app does
 * with each call. A ringing call opens InCallActivity, and its buttons send answer, hang-up, mute,
 * route and DTMF requests back to Telecom. A call that goes ACTIVE gets the headset route and a
 * recording, plus the ment only when the mentEnabled preference is set. Every Telecom change and
 * click is followed by TelecomHost.idle() before asserting. tearDown resets the shared CallManager
 * state so the next test starts without a call.
 */
package com.zalnoza.autocallcompanion

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import telecom.TelecomHost

@RunWith(RobolectricTestRunner::class)
class AutocallInCallServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs onCreate, which registers this service as CallManager.inCallService; tearDown
     * checks that onDestroy cleared it again.
     */
    private val service = Robolectric.buildService(AutocallInCallService::class.java).create()
    private val telecom = TelecomHost(service.get())
    /**
     * Every MediaPlayer created during a test lands here through the create listener set in init,
     * so tests can tell whether the ment started and follow its state.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val screens = mutableListOf<ActivityController<InCallActivity>>()
    /**
     * Records, in order, the call state from each onCallChanged and the audio state from each
     * onAudioStateChanged, so seen.last() is whatever CallManager reported most recently.
     */
    private val seen = mutableListOf<Any?>()
    private val listener = object : CallManager.Listener {
        override fun onCallChanged(call: Call?) { seen.add(call?.state) }
        override fun onAudioStateChanged(state: CallAudioState?) { seen.add(state) }
    }

    init {
        // Each source plays for 15 s, so a started ment has not completed on its own by the time
        // its state is checked.
        Host.mediaPlaysFor(15_000)
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players.add(shadow) }
    }

    @After
    fun tearDown() {
        // The listener and the screens go first so they do not react to the reset below.
        // setCall(null) clears the call CallManager keeps across tests. Destroying the service
        // must then clear inCallService, which onDestroy does only while the field still points at
        // this service.
        CallManager.removeListener(listener)
        screens.forEach { it.pause().stop().destroy() }
        CallManager.setCall(null)
        service.destroy()
        assertNull(CallManager.inCallService)
    }

    /** Android opens the activity that the service started. */
    private fun openInCallScreen(): InCallActivity {
        // Takes the intent that onCallAdded started out of Robolectric's record.
        // FLAG_ACTIVITY_NEW_TASK must be set because the intent comes from a service rather than
        // an activity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return Robolectric.buildActivity(InCallActivity::class.java, intent).setup().also { screens.add(it) }.get()
    }

    private fun text(screen: InCallActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun ringingCallOpensTheInCallScreenWhichAnswersAndHangsUp() {
        telecom.addCall("01012345678")
        TelecomHost.idle()
        // The added call stays RINGING, and CallManager holds it because onCallAdded passes it to
        // setCall.
        assertEquals(Call.STATE_RINGING, CallManager.getCurrentCall()?.state)
        val screen = openInCallScreen()
        assertEquals("01012345678", text(screen, R.id.tv_number))
        // While ringing, the screen shows only the answer button and no duration yet.
        assertEquals("📲 수신 콜", text(screen, R.id.tv_status))
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.btn_answer).visibility)
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.btn_hangup).visibility)
        assertEquals("", text(screen, R.id.tv_duration))

        screen.findViewById<Button>(R.id.btn_answer).performClick()
        // The click reaches Telecom as an answerCall request for c1, the id TelecomHost gave this
        // call, with video state 0.
        assertTrue(telecom.requests.contains("answerCall c1 0"))
        TelecomHost.idle()
        assertEquals("✅ 통화 중 (USB 헤드셋)", text(screen, R.id.tv_status))
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.btn_hangup).visibility)
        // Advancing the main looper's clock one second lets the duration timer tick, giving a
        // two-digit minutes:seconds text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(text(screen, R.id.tv_duration).matches(Regex("\\d\\d:\\d\\d")))

        screen.findViewById<Button>(R.id.btn_hangup).performClick()
        assertTrue(telecom.requests.contains("disconnectCall c1"))
        TelecomHost.idle()
        assertEquals("통화 종료", text(screen, R.id.tv_status))
        // The screen finishes itself only after a delay; 1.2 s of looper time is enough for it to
        // be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun connectedCallRoutesToTheHeadsetRecordsAndPlaysTheMentOnlyWhenEnabled() {
        CallManager.addListener(listener)
        // Going ACTIVE sends onState through its STATE_ACTIVE branch once: forceUsbHeadset,
        // recorder.start and the mentEnabled check.
        val first = telecom.addCall("010-1111-2222")
        telecom.setState(first, Call.STATE_ACTIVE)
        TelecomHost.idle()
        // forceUsbHeadset shows up as a wired-headset route request, and the resulting audio state
        // reaches the listener last.
        assertTrue(telecom.requests.contains("setAudioRoute ${CallAudioState.ROUTE_WIRED_HEADSET} null"))
        assertEquals(CallAudioState.ROUTE_WIRED_HEADSET, (seen.last() as CallAudioState).route)
        val started = ShadowLog.getLogsForTag("AutocallRec").last().msg
        // The recorder logs the file it writes. The file sits under recordings/ and its name
        // contains the number from the call handle with the dashes of 010-1111-2222 gone.
        assertTrue(started, started.contains("/recordings/") && started.contains("-01011112222-"))
        // mentEnabled is still unset, so no MediaPlayer was created.
        assertTrue("ment off", players.isEmpty())

        telecom.setState(first, Call.STATE_DISCONNECTED)
        TelecomHost.idle()
        // Disconnect takes the STATE_DISCONNECTED branch, which stops the recording. After the
        // call is removed, the listener last sees null and CallManager holds no call.
        assertTrue(ShadowLog.getLogsForTag("AutocallRec").last().msg.startsWith("녹취 종료"))
        assertNull(seen.last())
        assertNull(CallManager.getCurrentCall())

        // commit() writes synchronously, so the next ACTIVE transition reads mentEnabled as true.
        app.getSharedPreferences("autocall", Context.MODE_PRIVATE).edit().putBoolean("mentEnabled", true).commit()
        val second = telecom.addCall("01033334444")
        telecom.setState(second, Call.STATE_ACTIVE)
        TelecomHost.idle()
        // single() also proves that exactly one MediaPlayer was made: the bundled greeting,
        // started with a null url.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        telecom.setState(second, Call.STATE_DISCONNECTED)
        TelecomHost.idle()
        // Disconnect calls playMentExternal with stop set. That releases the same player, and a
        // released MediaPlayer is in END.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun inCallControlsReachTheServiceAndTheCall() {
        // The call is added already ACTIVE so the controls act on a connected call; id is the call
        // id that the DTMF requests name.
        val id = telecom.addCall("01012345678", Call.STATE_ACTIVE)
        TelecomHost.idle()
        val screen = openInCallScreen()
        val mute = screen.findViewById<ImageButton>(R.id.btn_mute)
        val speaker = screen.findViewById<ImageButton>(R.id.btn_speaker)

        mute.performClick()
        TelecomHost.idle()
        assertTrue(telecom.requests.contains("mute true"))
        // A toggle's alpha shows its state: 1.0 when on and 0.55 when off, as the second speaker
        // click shows.
        assertEquals(1.0f, mute.alpha)
        speaker.performClick()
        TelecomHost.idle()
        assertTrue(telecom.requests.contains("setAudioRoute ${CallAudioState.ROUTE_SPEAKER} null"))
        assertEquals(1.0f, speaker.alpha)
        speaker.performClick()
        TelecomHost.idle()
        assertEquals(0.55f, speaker.alpha)
        // Clearing the request log lets the USB button be checked to send exactly one request.
        telecom.requests.clear()
        screen.findViewById<ImageButton>(R.id.btn_usb).performClick()
        assertEquals(listOf("setAudioRoute ${CallAudioState.ROUTE_WIRED_HEADSET} null"), telecom.requests)

        screen.findViewById<ImageButton>(R.id.btn_keypad).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.keypad_group).visibility)
        telecom.requests.clear()
        screen.findViewById<Button>(R.id.k_hash).performClick()
        // One key press sends a tone start and then a tone stop for the call.
        assertEquals(listOf("playDtmfTone $id #", "stopDtmfTone $id"), telecom.requests)
    }
}
