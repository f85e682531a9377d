package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.match.League

/**
 * Reading and writing the hidden leagues and the league order in
 * SharedPreferences.
 */
object LeaguePrefs {
    const val HIDDEN = "hidden_leagues"
    const val KNOWN = "known_leagues"
    const val ORDER = "league_order"
    const val SEEN = "sports_seen"
    const val ORDER_VERSION = "league_order_version"

    /**
     * Whether to note new sports: the user has finished onboarding and has seen
     * fewer leagues than [total].
     */
    fun newSportsNote(onboarded: Boolean, seen: Int, total: Int = League.entries.size): Boolean =
        onboarded && seen < total

    /** Result of reconciling newly-seen leagues with the user's hidden choice */
    class Migrated(val hidden: Set<String>, val known: Set<String>)

    /**
     * Reconcile new leagues with the user's hidden choice, by league name.
     *
     * The "known" set records which leagues have already been surfaced to the
     * user, distinct from which are currently hidden. A league that wasn't
     * known before starts hidden.
     *
     * Installs without a KNOWN set treat the [legacy] leagues as the starting
     * known set, so those stay as they were and only the others get hidden.
     *
     * Returns null when a known set exists and there is nothing new.
     */
    fun migrate(
        hidden: Set<String>,
        known: Set<String>?,
        all: List<String>,
        legacy: List<String>,
    ): Migrated? {
        // Seed base: installs without KNOWN treat the legacy leagues as known
        val base = known ?: legacy.toSet()
        /**
         * Example: base {A,B}, all [A,B,C] gives newOnes [C], so C starts hidden.
         */
        val newOnes = all.filter { it !in base }
        // Nothing new to surface: nothing to store
        if (known != null && newOnes.isEmpty()) return null
        return Migrated(
            hidden = hidden + newOnes, // newly-seen leagues start hidden
            known = base + all, // and record that we've now surfaced them
        )
    }

    /**
     * Reads the user's currently hidden leagues, reconciling first so new
     * leagues auto-hide (see [migrate]). Unknown stored names are dropped.
     */
    fun loadHidden(prefs: SharedPreferences): Set<League> {
        // Copies the returned set, since the set from getStringSet must not be modified by
        // callers.
        val rawHidden: Set<String> = (prefs.getStringSet(HIDDEN, emptySet()) ?: emptySet()).toSet()
        val rawKnown = prefs.getStringSet(KNOWN, null)?.toSet()
        val names = migrate(
            hidden = rawHidden,
            known = rawKnown,
            all = League.entries.map { it.name },
            legacy = League.LEGACY.map { it.name },
        )?.also {
            // Writes only when migrate returned a result, so most loads do no write.
            prefs.edit().putStringSet(HIDDEN, it.hidden).putStringSet(KNOWN, it.known).apply()
        }?.hidden ?: rawHidden
        // Names of leagues no longer in League.entries are dropped here but stay stored in prefs.
        return names.mapNotNull { n -> League.entries.firstOrNull { it.name == n } }.toSet()
    }

    /** Loads the saved league order, reconciled against new or removed leagues */
    fun loadOrder(prefs: SharedPreferences): List<League> {
        // Unknown names are skipped, so a saved order from a removed league still loads; an order
        // with only unknown names restores to the default.
        val saved = prefs.getString(ORDER, null)?.split(",")
            ?.mapNotNull { n -> League.entries.firstOrNull { it.name == n } }
        // A missing version counts as 1, so orders saved before versioning get the NBL migration.
        val version = prefs.getInt(ORDER_VERSION, 1)
        val restored = LeagueGroups.restore(saved, version)
        // Persist the migrated order for saved orders written before the
        // current version, so e.g. NBL leaves the stored order too.
        if (!saved.isNullOrEmpty() && version < LeagueGroups.ORDER_VERSION) saveOrder(prefs, restored)
        return restored
    }

    /** Persists the full league order together with the current order version */
    fun saveOrder(prefs: SharedPreferences, order: List<League>) {
        // Order and version go in one edit so they are never stored out of step.
        prefs.edit()
            .putString(ORDER, order.joinToString(",") { it.name })
            .putInt(ORDER_VERSION, LeagueGroups.ORDER_VERSION)
            .apply()
    }
}
