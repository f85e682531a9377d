package com.taldeno.gameday.home

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Log of what was watched and when, encoded as `epoch-minute key` lines and
 * trimmed by age and a hard cap.
 */
class WatchLog(val plays: List<Play>) {
    data class Play(val key: String, val at: Instant)

    /**
     * Record a play of [key] at [at], dropping plays older than [KEEP] and
     * keeping at most [MAX] entries.
     *
     * A repeat of the same key within [SAME_SITTING] of its last play is
     * ignored.
     */
    fun with(key: String, at: Instant): WatchLog {
        val last = plays.lastOrNull { it.key == key }
        /**
         * abs() makes an out-of-order earlier timestamp count as the same sitting too; in that
         * case nothing is pruned either.
         */
        if (last != null && java.time.Duration.between(last.at, at).abs() < SAME_SITTING) {
            return this
        }
        val cutoff = at.minus(KEEP)
        /**
         * Old plays are pruned relative to the new play's time, then the oldest are cut to keep at
         * most MAX; e.g. 601 kept plays become the last 600.
         */
        val kept = (plays.filter { it.at.isAfter(cutoff) } + Play(key, at)).takeLast(MAX)
        return WatchLog(kept)
    }

    /**
     * Seconds are floored to whole minutes, so a play at 125 s is stored as 2 and parses back as
     * 120 s.
     */
    fun encode(): String = plays.joinToString("\n") { "${it.at.epochSecond / 60} ${it.key}" }

    companion object {
        // Plays older than this are dropped.
        val KEEP: java.time.Duration = java.time.Duration.ofDays(35)
        val SAME_SITTING: java.time.Duration = java.time.Duration.ofMinutes(20)
        const val MAX = 600

        fun channelKey(id: Long) = "ch:$id"
        fun titleKey(series: Boolean, id: Long) = if (series) "vod:s:$id" else "vod:m:$id"

        /** The channel id for a `ch:` key, else null. */
        fun channelOf(key: String): Long? = key.removePrefix("ch:").takeIf { key.startsWith("ch:") }?.toLongOrNull()

        fun parse(saved: String?): WatchLog {
            val list = (saved ?: "").lines().mapNotNull { line ->
                val mins = line.substringBefore(' ').toLongOrNull() ?: return@mapNotNull null
                // Lines with no space or a blank key are skipped, as are lines whose minute field
                // is not a number.
                val key = line.substringAfter(' ', "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Play(key, Instant.ofEpochSecond(mins * 60))
            }
            return WatchLog(list)
        }

        /** How many plays of [key] fall in this hour of the day. */
        fun playsAtHour(plays: List<Play>, key: String, hour: Int, zone: ZoneId): Int =
            plays.count { it.key == key && it.at.atZone(zone).hour == hour }

        /**
         * The channel watched in this hour on the same weekday in at least 3
         * of the last four weeks, or null. Ties go to the more recently
         * watched channel.
         */
        fun usualChannel(plays: List<Play>, now: Instant, zone: ZoneId, allowed: (String) -> Boolean = { true }): String? {
            val today = now.atZone(zone)
            // The same weekday one to four weeks back; today itself is excluded.
            val weeks = (1..4).map { today.toLocalDate().minusWeeks(it.toLong()) }.toSet()
            val matches = plays
                .filter { it.key.startsWith("ch:") && allowed(it.key) }
                .filter {
                    val z = it.at.atZone(zone)
                    z.hour == today.hour && z.toLocalDate() in weeks
                }
            // Each channel is scored by distinct matching days, so several plays on one day count
            // once; needing at least 3 of 4 weeks, the higher count wins, then the latest play.
            return matches.groupBy { it.key }
                .mapValues { (_, ps) -> ps.map { it.at.atZone(zone).toLocalDate() }.toSet().size to ps.maxOf { it.at } }
                .filterValues { it.first >= 3 }
                .maxWithOrNull(compareBy({ it.value.first }, { it.value.second }))
                ?.key
        }
    }
}
