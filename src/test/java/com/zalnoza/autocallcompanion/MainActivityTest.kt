/*
 * Checks MainActivity against Robolectric's record of permissions, roles and started intents. The
 * status text follows the actual permission grants and the dialer role. The buttons start the role
 * request, the app settings and call intents. Saved settings come back in a new activity. The ment
 * test downloads from a local HTTP server and reports either success or the failure. Each test
 * gets its own activity, set up in the fields.
 */
package com.zalnoza.autocallcompanion

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun status() = activity.findViewById<TextView>(R.id.status).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun statusAndPermissionRequestFollowTheRealGrants() {
        // The first status shows the version and a timestamp, the denied permissions, the missing
        // dialer role, the HTTP port and the API token from HttpServerService.
        assertTrue(status(), status().contains("v0.7.0") && status().contains("2026-05-21 18:51"))
        assertTrue(status(), status().contains("권한: ❌ 필요") && status().contains("기본 전화 앱: ❌ 안 됨"))
        assertTrue(status(), status().contains("HTTP API: :9876") && status().contains("API 토큰: ${Host.apiToken()}"))

        click(R.id.btn_perms)
        val request = shadowOf(activity).lastRequestedPermission
        // Nine permissions are requested in one dialog. Granting all of them and reporting each as
        // PERMISSION_GRANTED moves the status to OK.
        assertEquals(9, request.requestedPermissions.size)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(9) { PackageManager.PERMISSION_GRANTED }
        )
        assertTrue(status(), status().contains("권한: ✅ OK"))

        // Revoking just POST_NOTIFICATIONS makes the status say permissions are needed again after
        // resume, so the status is recomputed from the current grants rather than from the dialog
        // result.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        assertTrue(status(), status().contains("권한: ❌ 필요"))
        // After resume the status reads OK again, even though POST_NOTIFICATIONS is still denied.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2) // below API 33: no such permission
        controller.pause().resume()
        assertTrue(status(), status().contains("권한: ✅ OK"))
    }

    @Test
    fun defaultDialerSettingsAndDialStartTheirIntents() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        click(R.id.btn_default_dialer)
        // Without the dialer role available, or once the app holds it, the button starts nothing;
        // in between it starts RoleManager's request for ROLE_DIALER.
        assertNull("role not available", shadowOf(activity).nextStartedActivity)
        roles.addAvailableRole(RoleManager.ROLE_DIALER)
        click(R.id.btn_default_dialer)
        val role = shadowOf(activity).nextStartedActivity
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.action)
        assertEquals(RoleManager.ROLE_DIALER, role.getStringExtra(Intent.EXTRA_ROLE_NAME))
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        click(R.id.btn_default_dialer)
        assertNull("role held", shadowOf(activity).nextStartedActivity)

        // Settings opens this app's details page, addressed by a package: URI.
        click(R.id.btn_settings)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.zalnoza.autocallcompanion", settings.dataString)

        // A blank number starts no call. Otherwise spaces, parentheses and dashes are removed
        // while digits, # and * stay, so (02) 555-0100 #1* dials tel:025550100#1*.
        activity.findViewById<EditText>(R.id.et_number).setText("  ")
        click(R.id.btn_dial)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<EditText>(R.id.et_number).setText("(02) 555-0100 #1*")
        click(R.id.btn_dial)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:025550100#1*", dial.dataString)
    }

    @Test
    fun settingsAreSavedAndLoadedOnTheNextStart() {
        // These are the field values shown before anything has been saved.
        assertEquals("agent-101", activity.findViewById<EditText>(R.id.et_agent_id).text.toString())
        assertEquals("https://autocall.example", activity.findViewById<EditText>(R.id.et_server).text.toString())
        // Saving trims the agent id, so " agent-7 " is loaded back as agent-7; the server URL and
        // the ment checkbox come back as entered.
        activity.findViewById<EditText>(R.id.et_agent_id).setText(" agent-7 ")
        activity.findViewById<EditText>(R.id.et_server).setText("http://127.0.0.1:8765")
        activity.findViewById<CheckBox>(R.id.cb_ment_enabled).isChecked = true
        click(R.id.btn_save_cfg)
        assertEquals("설정 저장됨", status())

        // A second MainActivity shows what was saved, as it would appear on the next start.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("agent-7", next.findViewById<EditText>(R.id.et_agent_id).text.toString())
        assertEquals("http://127.0.0.1:8765", next.findViewById<EditText>(R.id.et_server).text.toString())
        assertTrue(next.findViewById<CheckBox>(R.id.cb_ment_enabled).isChecked)
    }

    @Test
    fun mentPreviewDownloadsAndPlaysOrShowsTheError() {
        Host.mediaPlaysFor(1500)
        // The WAV path is relative, so it resolves against the working directory the tests run
        // from.
        val wav = File("stubs/ment-server/installer/greet-15s.wav").readBytes()
        // Port 0 lets the system pick a free port. Only /installer/greet-15s.wav answers 200 with
        // the file; any other path gets 404 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val ok = ex.requestURI.path == "/installer/greet-15s.wav"
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) wav.size.toLong() else -1)
            if (ok) ex.responseBody.write(wav)
            ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            activity.findViewById<EditText>(R.id.et_server).setText(base)
            // The request to the bare base URL must reach /installer/greet-15s.wav, the only path
            // that succeeds. The test waits up to 10 s for the success text, which needs the 1.5 s
            // play to complete.
            click(R.id.btn_test_ment)
            assertTrue(status(), Host.runUntil { status() == "✅ 멘트 재생 완료" })

            // With /missing added to the base the download gets a 404, and the resulting error
            // text carries the HTTP code into the status.
            activity.findViewById<EditText>(R.id.et_server).setText("$base/missing")
            click(R.id.btn_test_ment)
            assertTrue(status(), Host.runUntil { status().startsWith("❌ 멘트 오류:") })
            assertTrue(status(), status().contains("404"))
        } finally {
            // stop(0) closes the server at once, even after a failed assertion.
            server.stop(0)
        }
    }
}
