/*
 * Keeps per-event use counts as text: parse() reads it, plus() bumps one count, encode() writes it
 * back in enum order.
 */
package com.taldeno.gameday.home

/** Encoder/decoder for the "EVENT=count,EVENT=count" usage blob. */
object UsageCodec {
    fun parse(saved: String?): Map<UseEvent, Int> =
        (saved ?: "").split(',').mapNotNull { p ->
            val e = UseEvent.entries.firstOrNull { it.name == p.substringBefore('=') }
            // Pieces without a numeric count, or with an unknown name, are dropped.
            val c = p.substringAfter('=', "").toIntOrNull()
            if (e != null && c != null) e to c else null
        }.toMap()

    fun encode(counts: Map<UseEvent, Int>) =
        counts.entries.sortedBy { it.key.ordinal }.joinToString(",") { "${it.key.name}=${it.value}" }

    /**
     * Counts stop at 99, so 99 plus one stays 99.
     */
    fun plus(counts: Map<UseEvent, Int>, e: UseEvent) = counts + (e to ((counts[e] ?: 0) + 1).coerceAtMost(99))
}
