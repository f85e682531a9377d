package com.taldeno.gameday.profiles

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The set of profiles — pure, so every rule is a plain test: cap of five, no
 * duplicate names, deletion leaves at least one, corrupted storage never
 * strands anyone.
 */
@Serializable
data class ProfileList(
    val profiles: List<UserProfile>,
    /** Next id to hand out; ids are never reused. */
    val nextId: Int,
) {
    val size: Int get() = profiles.size

    /** May another profile be added? The five-profile cap. */
    val canAdd: Boolean get() = size < MAX

    fun get(id: Int): UserProfile? = profiles.firstOrNull { it.id == id }

    /** Display position, 1-based — derived from list order, never stored;
     *  0 when the id is unknown. */
    fun position(id: Int): Int = profiles.indexOfFirst { it.id == id } + 1

    // ── Pure add/edit/delete (each returns a new list) ──

    /** Add a named profile, or null when refused (full, or the name is
     *  rejected). */
    fun add(name: String, avatar: Int): Pair<ProfileList, UserProfile>? {
        // The cap is checked before the name, so a full list refuses any name.
        if (!canAdd) return null
        if (ProfileRules.nameProblem(name, this, null) != null) return null
        // The id comes from nextId, not size, so a deleted profile's id is never handed out again.
        val profile = UserProfile(nextId, ProfileRules.cleanName(name), ProfileAvatars.clamp(avatar))
        return ProfileList(profiles + profile, nextId + 1) to profile
    }

    /** Rename/re-avatar an existing profile. Returns this list unchanged when
     *  refused. */
    fun edit(id: Int, name: String, avatar: Int): ProfileList {
        get(id) ?: return this
        if (ProfileRules.nameProblem(name, this, id) != null) return this
        return copy(profiles = profiles.map {
            // The name and avatar are cleaned the same way as in add, so an edit cannot store a
            // form that add would refuse.
            if (it.id == id) it.copy(name = ProfileRules.cleanName(name), avatar = ProfileAvatars.clamp(avatar)) else it
        })
    }

    /** Can this profile be deleted? The last one can never be. */
    fun canDelete(id: Int): Boolean = size > 1 && get(id) != null

    /** Remove a profile. Null when it cannot go. */
    fun delete(id: Int): ProfileList? =
        if (!canDelete(id)) null else copy(profiles = profiles.filterNot { it.id == id })

    companion object {
        /** The profile cap. */
        const val MAX = 5

        /** The default set: one original profile with a placeholder name. */
        val ORIGINAL = ProfileList(listOf(UserProfile(ProfileFiles.ORIGINAL, "Me", 0)), nextId = 2)

        private val json = Json { ignoreUnknownKeys = true }

        /** Parse stored JSON, falling back to the original-profile set on ANY
         *  failure. A profile list with zero entries, duplicate ids, or ids
         *  below the original's is sanitised, not trusted. */
        fun parse(text: String?): ProfileList {
            // A null text, bad JSON or a schema mismatch all fall back to the default set.
            val parsed = text?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
                ?: return ORIGINAL
            // The first entry wins on a duplicate id, and ids below the original's are dropped.
            val clean = parsed.profiles.distinctBy { it.id }.filter { it.id >= ProfileFiles.ORIGINAL }
            if (clean.isEmpty()) return ORIGINAL
            // nextId is raised above the highest id kept, e.g. ids 1 and 4 with nextId 2 give 5,
            // so ids stay unique.
            return ProfileList(clean, maxOf(parsed.nextId, (clean.maxOf { it.id } + 1)))
        }

        fun encode(list: ProfileList): String = json.encodeToString(serializer(), list)
    }
}
