package com.taldeno.gameday.catchup

/** Can this event be started from the top, and where. */
data class RestartCheck(val option: RestartOption?, val reason: RestartReason)
