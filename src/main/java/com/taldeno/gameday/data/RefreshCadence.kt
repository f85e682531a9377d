package com.taldeno.gameday.data

/**
 * How often channel lists are refreshed per source kind, and how soon after launch.
 */
object RefreshCadence {
    /** Refresh interval: Xtream 30 minutes, playlist 3 hours. */
    const val XTREAM_MS = 30L * 60_000
    const val PLAYLIST_MS = 3L * 3600_000

    fun every(kind: SourceKind): Long = if (kind == SourceKind.PLAYLIST) PLAYLIST_MS else XTREAM_MS

    /** Minimum time between two refreshes: 10 minutes for playlists, 2 minutes for Xtream. */
    fun minGap(kind: SourceKind): Long = if (kind == SourceKind.PLAYLIST) 600_000L else 120_000L

    fun mayStart(kind: SourceKind, now: Long, last: Long) = now - last >= minGap(kind)

    /** First refresh tick after launch: the time left on the saved snapshot, immediately if expired. */
    fun firstWait(kind: SourceKind, hasSaved: Boolean, ageMs: Long) =
        if (hasSaved && ageMs in 0 until every(kind)) every(kind) - ageMs else 0L
}
