package com.zalnoza.autocallcompanion

import android.app.Activity
import android.app.role.RoleManager
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import telecom.TelecomHost

/**
 * The start (kept out of the normal test run): runs the app under Robolectric as Android would.
 * `mvn test -Dtest=AppStart [-Drun.seconds=600] [-Drun.call=01012345678] [-Drun.ui=et_server=URL,btn_test_ment]`
 * launches MainActivity, starts the HttpServerService it asks for, creates the in-call service and,
 * given a number, binds it through the Telecom stand-in and hands it a ringing call; types into and
 * taps the main screen's views as listed (the permission dialog is allowed), then runs the main
 * looper and prints what the screens show and the intents the app starts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Host.mediaPlaysFor(1500)
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val http = Host.startRequestedHttpService()
        val inCall = Robolectric.buildService(AutocallInCallService::class.java).create()
        System.getProperty("run.call").orEmpty().ifEmpty { null }?.let { TelecomHost(inCall.get()).addCall(it) }

        val shown = HashMap<String, String>()
        fun show(name: String, screen: Activity?, vararg ids: Int) {
            val text = ids.joinToString(" | ") { screen?.findViewById<TextView>(it)?.text ?: "" }
            if (screen != null && shown.put(name, text) != text) println("[$name] $text")
        }
        show("main", main, R.id.status)
        for (action in System.getProperty("run.ui").orEmpty().split(',').filter { it.isNotBlank() }) {
            val view = main.findViewById<TextView>(app.resources.getIdentifier(action.substringBefore('='), "id", app.packageName))
            if ('=' in action) (view as EditText).setText(action.substringAfter('=')) else view.performClick()
        }
        // The user allows what the permission dialog asks.
        shadowOf(main).lastRequestedPermission?.let {
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            main.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
        }

        var screen: ActivityController<InCallActivity>? = null
        val seconds = System.getProperty("run.seconds", "600").toInt()
        println("AutoCall Companion runs for $seconds s: http://127.0.0.1:9876/api/health")
        Host.runUntil(seconds) {
            // Android opens the activities that the app starts.
            for (started in generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()) {
                if (started.component?.className == InCallActivity::class.java.name) {
                    screen = Robolectric.buildActivity(InCallActivity::class.java, started).setup()
                } else println("[started] ${started.action} ${started.dataString ?: ""}")
            }
            show("main", main, R.id.status)
            show("in-call", screen?.get(), R.id.tv_number, R.id.tv_status, R.id.tv_duration)
            // Android closes the screen that finished.
            if (screen?.get()?.isFinishing == true) {
                screen?.pause()?.stop()?.destroy()
                screen = null
                println("[in-call] closed")
            }
            false
        }
        http.destroy()
        inCall.destroy()
    }
}
