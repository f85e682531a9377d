package com.taldeno.gameday.home

/** One setup choice: [short] is its short text, [wall] and [next] are optional further texts. */
data class SetupPick(val short: String, val wall: String?, val next: String? = null)
