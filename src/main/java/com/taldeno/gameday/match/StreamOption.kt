package com.taldeno.gameday.match

/**
 * A channel that may carry a game: [label] is the shown name ("Net · channel"), [score] ranks it,
 * [net] is the carrying network's label, or null when it matched by name.
 */
data class StreamOption(val channel: Channel, val label: String, val score: Int, val net: String? = null)
