package com.taldeno.gameday.tracks.translate

import kotlin.ranges.coerceAtLeast

/** The free-space rule for installing a model, kept pure versus the filesystem read. */
object MtStorage {
    /** Bytes kept free above the install, so nothing fills the disk. */
    const val KEEP_FREE = 200_000_000L

    /** What installing [model] still needs once its partial download on disk is credited. */
    fun needed(model: MtModel, onDisk: Long): Long = (model.bytes - onDisk).coerceAtLeast(0)

    /** True if there is room for [needed] with [KEEP_FREE] bytes to spare. */
    fun fits(freeBytes: Long, needed: Long): Boolean = freeBytes - needed >= KEEP_FREE
}
