package com.taldeno.gameday.home

import java.time.LocalDate

/**
 * Per-game, today-only hides. Parses the persisted string ("key|yyyy-MM-dd\n…") down to the set
 * of keys still valid *today*, so entries expire when the date changes.
 */
object NotNow {

    /** The game-keys hidden for [today] (entries stored with [LocalDate.toString]). */
    fun parse(s: String?, today: LocalDate): Set<String> =
        (s ?: "").lines().mapNotNull { line ->
            val key = line.substringBeforeLast('|', "")
            // Splits on the last '|', so a key that itself contains '|' survives intact; lines
            // with no '|' or another date are dropped.
            if (key.isNotEmpty() && line.substringAfterLast('|', "") == today.toString()) key else null
        }.toSet()

    /** Add [key] to today's hides, pruning any stale dates. */
    fun add(s: String?, key: String, today: LocalDate): String =
        (parse(s, today) + key).joinToString("\n") { "$it|$today" }
}
