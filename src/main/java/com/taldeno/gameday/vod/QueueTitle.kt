/*
 * Serializable record of one queued title; others and audio default to empty and null, so decoding
 * accepts input without them.
 */
package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodKind
import kotlinx.serialization.Serializable

@Serializable
data class QueueTitle(
    val kind: VodKind,
    val titleKey: String,
    val name: String,
    val source: QueueSource,
    val current: QueueFile,
    val others: List<QueueFile> = emptyList(),
    val audio: String? = null,
)
