/*
 * Stand-in for Android's Telecom (the system call service), which can't be had under Robolectric.
 * It binds the app's real InCallService as Telecom does (onBind, an InCallAdapter, calls handed in
 * as ParcelableCall) and answers what the app asks of it the way Telecom would: answer makes the
 * call ACTIVE, reject and disconnect end it, mute and audio routes come back as a new
 * CallAudioState. Used by the tests and by the start (AppStart).
 */
package telecom

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class TelecomHost(service: InCallService) {

    /** Every request the app made of Telecom, as "method arg…", in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val binder = service.onBind(Intent(InCallService.SERVICE_INTERFACE)) as IInCallService
    private val calls = LinkedHashMap<String, Pair<String, Int>>()
    private var audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, SUPPORTED_ROUTES)
    private var nextId = 1

    init {
        val adapter = Proxy.newProxyInstance(
            IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)
        ) { _, method, args ->
            when (method.declaringClass) {
                IInCallAdapter::class.java -> handle(method.name, args ?: emptyArray())
                Any::class.java -> method.invoke(this, *(args ?: emptyArray()))
                else -> null // asBinder: there is no remote side
            }
        } as IInCallAdapter
        binder.setInCallAdapter(adapter)
        idle()
    }

    /** Hands the in-call service a new call from [number]; returns its Telecom id. */
    @Synchronized
    fun addCall(number: String, state: Int = Call.STATE_RINGING): String {
        val id = "c${nextId++}"
        calls[id] = number to state
        binder.addCall(parcel(id))
        binder.onCallAudioStateChanged(audio)
        return id
    }

    /** Moves call [id] to [state], as the network or the other party would. */
    @Synchronized
    fun setState(id: String, state: Int) {
        val (number, _) = calls[id] ?: return
        calls[id] = number to state
        binder.updateCall(parcel(id))
        if (state == Call.STATE_DISCONNECTED) calls.remove(id)
    }

    @Synchronized
    private fun handle(name: String, args: Array<out Any?>): Any? {
        requests.add((listOf(name) + args.map { it.toString() }).joinToString(" "))
        when (name) {
            "answerCall" -> setState(args[0] as String, Call.STATE_ACTIVE)
            "rejectCall", "disconnectCall" -> setState(args[0] as String, Call.STATE_DISCONNECTED)
            "mute" -> updateAudio(args[0] as Boolean, audio.route)
            "setAudioRoute" -> {
                var route = args[0] as Int
                if (route == CallAudioState.ROUTE_WIRED_OR_EARPIECE) {
                    route = if (SUPPORTED_ROUTES and CallAudioState.ROUTE_WIRED_HEADSET != 0)
                        CallAudioState.ROUTE_WIRED_HEADSET else CallAudioState.ROUTE_EARPIECE
                }
                if (route and SUPPORTED_ROUTES != 0) updateAudio(audio.isMuted, route)
            }
        }
        return null
    }

    private fun updateAudio(muted: Boolean, route: Int) {
        audio = CallAudioState(muted, route, SUPPORTED_ROUTES)
        binder.onCallAudioStateChanged(audio)
    }

    private fun parcel(id: String): ParcelableCall {
        val (number, state) = calls.getValue(id)
        val builder = ParcelableCall.ParcelableCallBuilder()
            .setId(id).setState(state)
            .setHandle(Uri.fromParts("tel", number, null))
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        if (state == Call.STATE_DISCONNECTED) builder.setDisconnectCause(DisconnectCause(DisconnectCause.LOCAL))
        return builder.createParcelableCall()
    }

    companion object {
        /** Earpiece, speaker and a wired (USB) headset plugged in. */
        const val SUPPORTED_ROUTES = CallAudioState.ROUTE_EARPIECE or
            CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_WIRED_HEADSET

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
