/*
 * Checks the connections that AutocallConnectionService hands out. An incoming one carries the
 * requested number and goes ACTIVE when answered. Outgoing ones end DISCONNECTED with the
 * DisconnectCause code that matches how they were ended.
 */
package com.zalnoza.autocallcompanion

import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutocallConnectionServiceTest {

    @Test
    fun connectionsGoActiveOnAnswerAndEndWithTheirCause() {
        val service = Robolectric.setupService(AutocallConnectionService::class.java)
        val number = Uri.fromParts("tel", "01012345678", null)
        // The account handle is null because placeholder never reads it; only the request's
        // address reaches the connection.
        val answered = service.onCreateIncomingConnection(null, ConnectionRequest(null, number, Bundle()))
        assertEquals(number, answered.address)
        answered.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, answered.state)

        // Each entry pairs the expected cause code with the Connection callback that should
        // produce it: reject gives REJECTED, disconnect gives LOCAL and abort gives CANCELED.
        val ends = mapOf<Int, (Connection) -> Unit>(
            DisconnectCause.REJECTED to { it.onReject() },
            DisconnectCause.LOCAL to { it.onDisconnect() },
            DisconnectCause.CANCELED to { it.onAbort() },
        )
        for ((cause, end) in ends) {
            // A fresh connection per cause keeps each check independent of the state the previous
            // one ended in.
            val connection = service.onCreateOutgoingConnection(null, ConnectionRequest(null, number, Bundle()))
            end(connection)
            assertEquals(Connection.STATE_DISCONNECTED, connection.state)
            assertEquals(cause, connection.disconnectCause.code)
        }
    }
}
