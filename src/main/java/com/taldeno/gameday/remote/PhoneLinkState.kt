/*
 * Models the four states of the phone link; only Pairing and Connected carry a url, and the other
 * two are single shared objects.
 */
package com.taldeno.gameday.remote

/** What the Phone Buddy link shows: off, no LAN, waiting for a phone at [Pairing.url], or paired. */
sealed interface PhoneLinkState {
    data object Off : PhoneLinkState
    data object NoNetwork : PhoneLinkState
    data class Pairing(val url: String) : PhoneLinkState
    data class Connected(val url: String) : PhoneLinkState
}
