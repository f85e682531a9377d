package com.taldeno.gameday.diag

import java.time.Instant

/** One parsed historical exit. [trace] is only attached for ANRs (traceInputStream). */
class ExitEntry(val at: Instant, val reason: String, val status: Int, val importance: Int,
    val pssKb: Long, val rssKb: Long, val description: String?, val trace: String?)
