/*
 * Wraps a PhoneHopperLink as a no-argument function that calls disconnect.
 */
package com.taldeno.gameday

import com.taldeno.gameday.remote.PhoneHopperLink

private class DisconnectRef(private val receiver: PhoneHopperLink) : () -> Unit {
    override fun invoke() = receiver.disconnect()
}
