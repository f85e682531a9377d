package com.taldeno.gameday.vod

import kotlinx.serialization.Serializable

/** The extracted track listing for one stream. */
@Serializable
data class FileTracks(
    val format: String,
    val tracks: List<ProbedTrack> = emptyList(),
    /** True when the listing may be incomplete, so some tracks may be missing. */
    val partial: Boolean = false,
    val note: String? = null,
) {
    /**
     * A listing counts as known whenever its format is anything other than the UNKNOWN sentinel,
     * even if it has no tracks.
     */
    val known get() = format != UNKNOWN
    val audio get() = tracks.filter { it.type == ProbedTrack.Type.AUDIO }
    val subtitles get() = tracks.filter { it.type == ProbedTrack.Type.SUBTITLE }
    /**
     * Only the first video track is returned. The result is null when no track has type VIDEO.
     */
    val video get() = tracks.firstOrNull { it.type == ProbedTrack.Type.VIDEO }

    companion object {
        const val UNKNOWN = "unknown"
        fun unknown(note: String) = FileTracks(UNKNOWN, note = note)
    }
}
