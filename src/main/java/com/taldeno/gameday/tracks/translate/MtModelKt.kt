@file:JvmName("MtModelKt")

package com.taldeno.gameday.tracks.translate

import java.util.Locale

/** Rounds to whole megabytes. */
fun megabytes(bytes: Long): String {
    // Adds half a megabyte before dividing to round to nearest: 31_561_787 gives 32 MB, 499_999
    // gives 0 MB.
    val mb = (bytes + 500_000) / 1_000_000
    return "$mb MB"
}

/** Gigabytes with one decimal from 1 GB up, whole megabytes below. */
fun storageText(bytes: Long): String =
    if (bytes >= 1_000_000_000) String.format(Locale.ROOT, "%.1f GB", bytes / 1e9)
    else megabytes(bytes)
