package com.taldeno.gameday.vod

/** Result of one ranged read. */
class RangeReply(
    val code: Int,
    val bytes: ByteArray = ByteArray(0),
    val fileSize: Long? = null,
    val ranged: Boolean = false,
)
