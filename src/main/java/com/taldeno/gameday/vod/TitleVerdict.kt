package com.taldeno.gameday.vod

import kotlinx.serialization.Serializable

/** A title's translate verdict, when it was set and by which check ("night", "show" or "page"). */
@Serializable
data class TitleVerdict(val v: Verdict, val at: Long, val by: String)
