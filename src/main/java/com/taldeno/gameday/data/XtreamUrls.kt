package com.taldeno.gameday.data

/** Builds live stream URLs of an Xtream panel from its [Creds]. */
class XtreamUrls(private val creds: Creds) : StreamUrls {
    /**
     * The alternate form asks for HLS instead of the raw transport stream.
     */
    override fun live(id: Long, alternate: Boolean): String =
        creds.streamUrl(id, if (alternate) "m3u8" else "ts")
}
