package com.taldeno.gameday.catchup

/** One menu entry for a restart option, and whether it is ready. */
data class RestartItem(val option: RestartOption, val ready: Boolean)
