package com.taldeno.gameday.vod

import kotlinx.serialization.Serializable

/**
 * One addressable stream within a queue item. Keys prefixed with "e:"
 * denote episodes.
 */
@Serializable
data class QueueFile(
    val key: String,
    val id: Long,
    val ext: String?,
    val lang: String,
    val quality: String,
    /** Optional variant tag; null when none is set. */
    val variant: String? = null,
) {
    /**
     * True for any key starting with "e:", including the bare "e:"; matching is case-sensitive, so
     * "E:" is not an episode.
     */
    val episode get() = key.startsWith("e:")
}
