/*
 * Each ending callback records a cause (REJECTED, LOCAL or CANCELED) before destroy releases the
 * connection, while onAnswer only marks it active. Nothing else is overridden, so hold and other
 * requests fall back to Connection's defaults.
 */
package com.zalnoza.autocallcompanion

import android.telecom.Connection
import android.telecom.DisconnectCause

/** 수락 시 활성화, 거절/종료/중단 시 연결을 끊고 해제하는 단순 Connection. */
class PlaceholderConnection : Connection() {
    override fun onAnswer() { setActive() }
    override fun onReject() {
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED)); destroy()
    }
    override fun onDisconnect() {
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL)); destroy()
    }
    override fun onAbort() {
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED)); destroy()
    }
}
