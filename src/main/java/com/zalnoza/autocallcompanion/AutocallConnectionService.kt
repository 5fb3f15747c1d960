/*
 * Answers every Telecom request for an incoming or outgoing connection with a new
 * PlaceholderConnection. When the request has an address, it is copied onto the connection. The
 * account handle is ignored.
 */
package com.zalnoza.autocallcompanion

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Telecom 이 요청하는 수신/발신 연결마다 [PlaceholderConnection] 을 내준다. */
class AutocallConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?, request: ConnectionRequest?
    ): Connection = placeholder(request)

    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?, request: ConnectionRequest?
    ): Connection = placeholder(request)

    private fun placeholder(request: ConnectionRequest?) = PlaceholderConnection().apply {
        // A null request or null address leaves the connection without an address instead of
        // failing; when an address is set, presentation is always marked allowed.
        request?.address?.let { setAddress(it, TelecomManager.PRESENTATION_ALLOWED) }
    }
}
