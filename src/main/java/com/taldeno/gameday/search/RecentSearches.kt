package com.taldeno.gameday.search

import android.content.SharedPreferences

/** The searches kept so far, most recent first. */
object RecentSearches {
    const val KEY = "search_recent"

    /** How many are kept. */
    const val CAP = 8

    /** How long a typed query sits untouched before it counts as settled. */
    const val SETTLED_MS = 2000L

    /** What makes two queries the same search: their words, joined by single spaces. */
    private fun key(q: String): String = GameSearch.words(q).joinToString(" ")

    /** Whether [query] is worth keeping. A blank or one-letter query is a mis-press. */
    fun keeps(query: String): Boolean = key(query).length >= 2

    fun add(list: List<String>, query: String): List<String> {
        // Runs of whitespace become one space, so the saved text reads as typed but tidier.
        val q = query.trim().replace(Regex("\\s+"), " ")
        if (!keeps(q)) return list
        val k = key(q)
        // Drops the same search and any shorter search this one extends.
        val kept = list.filterNot {
            val existing = key(it)
            // A kept "sp" is dropped when "sport" is added, since "sport" starts with it; an empty
            // key never matches.
            existing == k || (k.startsWith(existing) && existing.isNotEmpty())
        }
        // Newest first, then cut to CAP; adding a ninth search drops the oldest.
        return (listOf(q) + kept).take(CAP)
    }

    fun remove(list: List<String>, query: String): List<String> {
        val k = key(query)
        return list.filterNot { key(it) == k }
    }

    /**
     * Newlines separate entries, so one inside a query would split it in two.
     */
    fun encode(list: List<String>): String = list.joinToString("\n") { it.replace('\n', ' ') }

    /**
     * A missing value decodes to an empty list; blank or one-letter lines are dropped.
     */
    fun decode(saved: String?): List<String> =
        (saved.orEmpty().split('\n').map { it.trim() })
            .filter { keeps(it) }
            .take(CAP)

    /** The recent searches, saved in [prefs]. */
    class Store(private val prefs: SharedPreferences) {
        fun load(): List<String> = decode(prefs.getString(KEY, null))
        // Reads, changes and writes back each time, so the list saved is always the one returned.
        fun add(query: String): List<String> = save(add(load(), query))
        fun remove(query: String): List<String> = save(remove(load(), query))

        private fun save(list: List<String>): List<String> {
            prefs.edit().putString(KEY, encode(list)).apply()
            return list
        }
    }
}
