package com.taldeno.gameday.data

/** Stream addresses for live channels. */
interface StreamUrls {
    /** The live stream address for channel [id]; [alternate] asks for the alternate address. */
    fun live(id: Long, alternate: Boolean): String?

    /** Extra request headers for channel [id]; none by default. */
    fun headers(id: Long): Map<String, String> = emptyMap()
}
