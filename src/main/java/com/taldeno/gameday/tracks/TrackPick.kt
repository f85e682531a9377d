package com.taldeno.gameday.tracks

import kotlinx.serialization.Serializable

/**
 * The user's subtitle (text) and audio track picks. A null field means no pick has been recorded.
 */
@Serializable
data class TrackPick(val text: String? = null, val audio: String? = null)
