/*
 * Presents one SharedPreferences view built from two stores. Reads pick a store per key through
 * of(), and getAll merges a snapshot from both. Writes go through a Split editor that fixes the
 * profile store when edit() is called and opens at most one editor per store, only on first use.
 * Listeners are attached to both stores, so a change in either is reported.
 */
package com.taldeno.gameday.profiles

import android.content.SharedPreferences

/**
 * A [SharedPreferences] facade that routes settings between a shared store and the active
 * profile's own store.
 *
 * A key belongs to the store returned by [own] only when [mine] says so; everything else routes to
 * [shared]. [own] is resolved on each access rather than once, so a call site always reaches the
 * store that is current at that moment. When [own] returns [shared] itself, every key goes there.
 */
class ScopedPrefs(
    private val shared: SharedPreferences,
    private val own: () -> SharedPreferences,
    private val mine: (String) -> Boolean,
) : SharedPreferences {

    /**
     * The key goes to the profile store returned at this moment when mine accepts it, otherwise to
     * shared.
     */
    private fun of(key: String) = if (mine(key)) own() else shared

    override fun getAll(): MutableMap<String, *> {
        val t = own()
        if (t === shared) return HashMap(shared.all)
        val out = HashMap<String, Any?>()
        // Each key is read only from the store that owns it, so a mine key left over in shared
        // never shows, and one present in both stores yields the profile store's value.
        for ((k, v) in shared.all) if (!mine(k)) out[k] = v
        for ((k, v) in t.all) if (mine(k)) out[k] = v
        return out
    }

    override fun getString(key: String, defValue: String?) = of(key).getString(key, defValue)
    override fun getStringSet(key: String, defValues: MutableSet<String>?) =
        of(key).getStringSet(key, defValues)
    override fun getInt(key: String, defValue: Int) = of(key).getInt(key, defValue)
    override fun getLong(key: String, defValue: Long) = of(key).getLong(key, defValue)
    override fun getFloat(key: String, defValue: Float) = of(key).getFloat(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean) = of(key).getBoolean(key, defValue)
    override fun contains(key: String) = of(key).contains(key)

    override fun edit(): SharedPreferences.Editor = Split()

    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        shared.registerOnSharedPreferenceChangeListener(l)
        val t = own()
        // This is skipped when own returns shared, so the listener is not registered twice on one
        // store.
        if (t !== shared) t.registerOnSharedPreferenceChangeListener(l)
    }

    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        shared.unregisterOnSharedPreferenceChangeListener(l)
        val t = own()
        if (t !== shared) t.unregisterOnSharedPreferenceChangeListener(l)
    }

    private inner class Split : SharedPreferences.Editor {
        /**
         * This is resolved once per editor, so every write through it lands in the store active at
         * edit() time, even if own later returns another.
         */
        private val target = own()
        private var sharedEdit: SharedPreferences.Editor? = null
        private var ownEdit: SharedPreferences.Editor? = null

        private fun forKey(key: String): SharedPreferences.Editor =
            if (mine(key) && target !== shared) ownEdit ?: target.edit().also { ownEdit = it }
            else sharedEdit ?: shared.edit().also { sharedEdit = it }

        override fun putString(key: String, value: String?) = forKey(key).putString(key, value).let { this }
        override fun putStringSet(key: String, values: MutableSet<String>?) = forKey(key).putStringSet(key, values).let { this }
        override fun putInt(key: String, value: Int) = forKey(key).putInt(key, value).let { this }
        override fun putLong(key: String, value: Long) = forKey(key).putLong(key, value).let { this }
        override fun putFloat(key: String, value: Float) = forKey(key).putFloat(key, value).let { this }
        override fun putBoolean(key: String, value: Boolean) = forKey(key).putBoolean(key, value).let { this }
        override fun remove(key: String) = forKey(key).remove(key).let { this }
        override fun clear(): Split {
            if (target === shared) {
                for (k in shared.all.keys) forKey(k).remove(k)
            } else {
                // This removes only the keys this facade shows: non-mine keys from shared and mine
                // keys from the profile store.
                for (k in shared.all.keys.filterNot(mine)) forKey(k).remove(k)
                for (k in target.all.keys.filter(mine)) forKey(k).remove(k)
            }
            return this
        }
        /**
         * The non-short-circuit and commits both editors even if the first fails, and an untouched
         * store counts as true.
         */
        override fun commit(): Boolean = (sharedEdit?.commit() ?: true) and (ownEdit?.commit() ?: true)
        override fun apply() {
            sharedEdit?.apply()
            ownEdit?.apply()
        }
    }
}
