/*
 * Hosts the setup screen: its buttons request the permissions in the permissions list and the
 * dialer role, open app settings, dial a typed number, save agent, server and greeting-toggle
 * settings to the "autocall" preferences, and preview a greeting WAV from the server through
 * MentPlayer. onCreate also starts HttpServerService. The status TextView is shared: updateStatus
 * rewrites it in onCreate, onResume and after either launcher returns, replacing any message the
 * save, preview or dial paths wrote there.
 */
package com.zalnoza.autocallcompanion

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalnoza.autocallcompanion.ment.MentPlayer
import com.zalnoza.autocallcompanion.server.HttpServerService

class MainActivity : AppCompatActivity() {

    /**
     * updateStatus reports permissions as OK only when every entry in this list is granted
     * (POST_NOTIFICATIONS only from API 33, where it exists).
     */
    private val permissions = arrayOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.MANAGE_OWN_CALLS,
        Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS
    )

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * activity-result registration requires; the callback ignores the grant map and only
     * recomputes the status.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { updateStatus() }

    // 기본 전화 앱 요청 런처
    private val defaultDialerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { updateStatus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btn_perms).setOnClickListener {
            permLauncher.launch(permissions)
        }
        findViewById<Button>(R.id.btn_default_dialer).setOnClickListener {
            requestDefaultDialer()
        }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))
            )
        }
        findViewById<Button>(R.id.btn_dial).setOnClickListener {
            val num = findViewById<EditText>(R.id.et_number)
                .text.toString().trim()
            // Input that is blank after trimming is ignored; all other character filtering happens
            // in dialNumber.
            if (num.isNotEmpty()) dialNumber(num)
        }

        // ===== 설정 저장/불러오기 =====
        val prefs = getSharedPreferences("autocall", Context.MODE_PRIVATE)
        val etAgentId = findViewById<EditText>(R.id.et_agent_id)
        val etServer  = findViewById<EditText>(R.id.et_server)
        val cbMentEnabled = findViewById<CheckBox>(R.id.cb_ment_enabled)

        // 저장된 값 불러오기 (없으면 기본값)
        etAgentId.setText(prefs.getString("agentId", "agent-101"))
        etServer.setText(prefs.getString("serverBase", "https://autocall.example"))
        cbMentEnabled.isChecked = prefs.getBoolean("mentEnabled", false)

        findViewById<Button>(R.id.btn_save_cfg).setOnClickListener {
            // Values are stored trimmed, and apply() commits in the background without blocking
            // the click handler.
            prefs.edit()
                .putString("agentId", etAgentId.text.toString().trim())
                .putString("serverBase", etServer.text.toString().trim())
                .putBoolean("mentEnabled", cbMentEnabled.isChecked)
                .apply()
            findViewById<TextView>(R.id.status).text = "설정 저장됨"
        }

        // 멘트 미리듣기 테스트
        val mentPlayer = MentPlayer(this)
        findViewById<Button>(R.id.btn_test_ment).setOnClickListener {
            val base = etServer.text.toString().trim()
            val testUrl = "$base/installer/greet-15s.wav"
            findViewById<TextView>(R.id.status).text = "🔊 멘트 다운로드/재생 시도 중...\nURL: $testUrl"
            mentPlayer.playPreview(
                testUrl,
                {
                    // Both callbacks switch to the main thread before touching the view, so they
                    // work whichever thread MentPlayer calls them on.
                    runOnUiThread {
                        findViewById<TextView>(R.id.status).text = "✅ 멘트 재생 완료"
                    }
                },
                { e ->
                    runOnUiThread {
                        findViewById<TextView>(R.id.status).text = "❌ 멘트 오류: $e"
                    }
                }
            )
        }

        // HTTP 서버 시작
        startService(Intent(this, HttpServerService::class.java))

        // Called after the listeners are set so the first screen shows the current permission,
        // role and version state; onResume repeats it after the user returns from settings or
        // system dialogs.
        updateStatus()
    }

    override fun onResume() {
        super.onResume()
        updateStatus()
    }

    // ──────────────────────────────────────────
    // 상태 표시
    // ──────────────────────────────────────────
    private fun updateStatus() {
        // A permission counts as satisfied if it is granted, and POST_NOTIFICATIONS also counts as
        // satisfied below API 33, where it cannot be requested; every entry must pass for the
        // status to read OK.
        val permOk = permissions.all {
            (it == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ||
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        val isDefault = isDefaultDialer()

        // 빌드 정보 버전 표시
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName

        findViewById<TextView>(R.id.status).text = buildString {
            appendLine("📦 버전: v$versionName")
            appendLine("🔨 빌드: ${BuildConfig.BUILD_TIME}")
            appendLine("🔐 권한: ${if (permOk) "✅ OK" else "❌ 필요"}")
            appendLine("📞 기본 전화 앱: ${if (isDefault) "✅ 설정됨" else "❌ 안 됨"}")
            appendLine("🌐 HTTP API: :${HttpServerService.PORT}")
            appendLine("🔑 API 토큰: ${HttpServerService.apiToken(this@MainActivity)}")
            appendLine()
            append("이 앱이 기본 전화 앱이 되어야\n통화 시 USB 헤드셋으로\n자동 라우팅됩니다.")
        }
    }

    // ──────────────────────────────────────────
    // 기본 전화 앱 확인 및 요청
    // ──────────────────────────────────────────
    private fun isDefaultDialer(): Boolean {
        val tm = getSystemService(TELECOM_SERVICE) as TelecomManager
        // True only when Telecom reports this package as the default dialer.
        return tm.defaultDialerPackage == packageName
    }

    private fun requestDefaultDialer() {
        // From API 29 the dialer is a role, and the request is launched only if the role exists
        // and is not yet held, so pressing the button while already default does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = getSystemService(ROLE_SERVICE) as RoleManager
            if (rm.isRoleAvailable(RoleManager.ROLE_DIALER) &&
                !rm.isRoleHeld(RoleManager.ROLE_DIALER)) {
                defaultDialerLauncher.launch(
                    rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)
                )
            }
        } else {
            // Below API 29 the older change-default-dialer intent is used, naming this package;
            // either path refreshes the status when the dialog returns.
            @Suppress("DEPRECATION")
            defaultDialerLauncher.launch(
                Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(
                        TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        packageName
                    )
            )
        }
    }

    // ──────────────────────────────────────────
    // 다이얼
    // ──────────────────────────────────────────
    private fun dialNumber(number: String) {
        // Every character except digits, +, * and # is removed, so "010-1234 5678" becomes
        // "tel:01012345678"; a direct CALL intent needs CALL_PHONE, and any SecurityException is
        // shown in the status instead of crashing the activity.
        try {
            startActivity(
                Intent(Intent.ACTION_CALL)
                    .setData(Uri.parse("tel:${number.replace(Regex("[^\\d+*#]"), "")}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: SecurityException) {
            findViewById<TextView>(R.id.status).text = "발신 권한 부족: ${e.message}"
        }
    }
}
