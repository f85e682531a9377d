/*
 * Weekend data with serializable sessions for kotlinx.serialization; at falls back to zero when
 * absent from input.
 */
package com.taldeno.gameday.walls

import kotlinx.serialization.Serializable

/** An F1 weekend and its sessions. */
@Serializable
data class F1Weekend(
    val eventId: String,
    val name: String,
    val sessions: List<F1Session>,
    val at: Long = 0L,
) {
    /**
     * Each session pairs a key with a start value and is serialized inside the sessions list.
     */
    @Serializable
    data class F1Session(val key: String, val start: Long)
}
