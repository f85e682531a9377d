/*
 * Keeps a newest-first set of string keys in a StateFlow and mirrors each change into one
 * SharedPreferences string, joined by newlines. Mutators are synchronized and publish a new set
 * rather than editing the old one.
 */
package com.taldeno.gameday.data

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An insertion-ordered set of keys persisted to SharedPrefs, newest first and
 * capped at [max] entries.
 */
class SavedKeys(
    private val prefs: SharedPreferences,
    private val key: String,
    private val max: Int = 2000,
) {
    private val _keys = MutableStateFlow(load())
    val keys: StateFlow<Set<String>> = _keys

    fun contains(k: String) = k in _keys.value

    @Synchronized
    fun add(ks: Collection<String>) {
        if (ks.isEmpty()) return
        // New keys go first, so re-adding a key moves it to the front; with max 3, [a,b,c] plus
        // [d,b] gives [d,b,a].
        val next = LinkedHashSet<String>(ks.size + _keys.value.size)
        ks.forEach { next.add(it) }
        next.addAll(_keys.value)
        save(next.take(max).toCollection(LinkedHashSet()))
    }

    @Synchronized
    fun remove(ks: Collection<String>) {
        if (ks.none { it in _keys.value }) return
        save(_keys.value.filterNot { it in ks }.toCollection(LinkedHashSet()))
    }

    /** Clears the set. */
    @Synchronized
    fun clear() {
        if (_keys.value.isEmpty()) return
        save(LinkedHashSet())
    }

    private fun save(set: LinkedHashSet<String>) {
        _keys.value = set
        prefs.edit().putString(key, set.joinToString("\n")).apply()
    }

    /**
     * A missing entry yields an empty set, and blank lines are skipped.
     */
    private fun load(): Set<String> =
        (prefs.getString(key, null) ?: "").lines().filter { it.isNotBlank() }.toCollection(LinkedHashSet())
}
