package com.taldeno.gameday.ui

import com.taldeno.gameday.timeshift.LiveShift

/**
 * Waits until the player's connection has closed, then until the live shift has hung up too.
 */
class HangUpWatch(
    val connections: OneConnection,
    val shift: LiveShift,
) {

    suspend operator fun invoke() {
        // The shift is only awaited after the connection has closed, so a hang-up that comes first
        // is still waited on in that order.
        connections.awaitClosed()
        shift.awaitHangUp()
    }
}
