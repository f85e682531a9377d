/*
 * Keeps the current naming-profile state (an active profile plus a pending observation) and a
 * groups-only flag, both loaded from shared preferences at construction. Each detection passes
 * through ProfileStore.next, and any changed state is written straight back to preferences.
 * Callers read active, which is the detected profile, or NamingProfile.RICK when none is known,
 * filtered by groupsOnly() while the flag is on. The mutators return the new active profile only
 * when it actually changed. DetectTiming formats one timing line for a detection pass.
 */
package com.taldeno.gameday

import android.content.SharedPreferences
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.ProfileStore
import kotlinx.serialization.json.Json

/**
 * Thread-safe holder of the detected naming profile, kept in memory and mirrored to [prefs].
 */
internal class NamingProfiles(private val prefs: SharedPreferences) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Writes happen under the object's lock, and the volatile field lets the unsynchronized
     * getters see the latest state.
     */
    @Volatile
    private var state = load()

    @Volatile
    private var groupsOnlyFlag = prefs.getBoolean(GROUPS_ONLY, false)

    val groupsOnly: Boolean get() = groupsOnlyFlag
    val detectedProfile: NamingProfile get() = state.active ?: NamingProfile.RICK
    /**
     * For example, with the flag on this returns detectedProfile.groupsOnly().
     */
    val active: NamingProfile get() = detectedProfile.let { if (groupsOnly) it.groupsOnly() else it }

    @Synchronized
    fun setGroupsOnly(on: Boolean): NamingProfile? {
        // Returns null for a repeat of the current setting, so callers only react to a real
        // toggle.
        if (on == groupsOnly) return null
        groupsOnlyFlag = on
        prefs.edit().putBoolean(GROUPS_ONLY, on).apply()
        return active
    }

    val known: Boolean get() = state.active != null

    /**
     * Returns the new filtered active profile when this observation changed it, otherwise `null`.
     * With [onlyIfUnknown] the observation is skipped once a profile is known, checked under the same lock.
     */
    @Synchronized
    fun detected(detected: NamingProfile, at: Long, onlyIfUnknown: Boolean = false): NamingProfile? {
        if (onlyIfUnknown && known) return null
        // This is the filtered profile captured before the update, so the return value compares
        // what callers actually see.
        val before = active
        val next = ProfileStore.next(state, detected, at)
        // An observation that leaves the state equal changes nothing and writes nothing.
        if (next == state) return null
        state = next
        save()
        // A change that only touches pending is saved but still returns null.
        return active.takeIf { it != before }
    }

    @Synchronized
    fun clear() {
        // After this, known is false and detectedProfile falls back to RICK.
        state = ProfileStore.State(null, null)
        groupsOnlyFlag = false
        prefs.edit()
            .remove(PROFILE)
            .remove(PENDING)
            .remove(GROUPS_ONLY)
            .apply()
    }

    companion object {
        const val PROFILE = "naming_profile"
        const val PENDING = "naming_profile_pending"
        const val GROUPS_ONLY = "naming_groups_only"
    }

    /**
     * Writes both keys from one read of state, and removes a key whose part is null so no stale
     * value stays behind.
     */
    private fun save() {
        val snapshot = state
        prefs.edit().apply {
            snapshot.active?.let {
                putString(PROFILE, json.encodeToString(NamingProfile.serializer(), it))
            } ?: remove(PROFILE)
            snapshot.pending?.let {
                putString(PENDING, json.encodeToString(ProfileStore.Pending.serializer(), it))
            } ?: remove(PENDING)
            apply()
        }
    }

    private fun load(): ProfileStore.State {
        val profile = prefs.getString(PROFILE, null)?.let {
            // A stored value that fails to decode or has another version is dropped.
            runCatching { json.decodeFromString(NamingProfile.serializer(), it) }
                .getOrNull()?.takeIf { profile -> profile.version == 1 }
        }
        val pending = prefs.getString(PENDING, null)?.let {
            runCatching { json.decodeFromString(ProfileStore.Pending.serializer(), it) }.getOrNull()
        }
        // A pending observation is kept only when a stored profile decoded; without one it is
        // dropped.
        return ProfileStore.State(profile, pending?.takeIf { profile != null })
    }

    internal class DetectTiming(
        val channels: Int,
        val workMs: Long,
        val wallMs: Long,
        val queuedMs: Long,
    ) {
        /**
         * For example, wall 120 and work 80 give 40. Work above wall gives 0.
         */
        val offCpuMs get() = (wallMs - workMs).coerceAtLeast(0)
        fun line(label: String) =
            "$label ($channels): $workMs ms work · $wallMs ms wall, $offCpuMs ms of it off the " +
                "CPU · started $queuedMs ms after the list was ready"
    }
}
