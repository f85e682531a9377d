package com.taldeno.gameday.profiles

/** The sums that decide questions about profiles. */
object ProfileRules {

    /**
     * Applied after whitespace is squeezed, so a 20-letter name keeps 16 characters, then any
     * trailing space is dropped.
     */
    const val NAME_MAX = 16

    /** How long after a pick a restart still honours it. */
    const val RESTART_WINDOW_MS = 60_000L

    /** Whitespace squeezed to one space and at most [NAME_MAX] kept. */
    fun cleanName(raw: String): String =
        raw.trim().replace(Regex("\\s+"), " ").take(NAME_MAX).trim()

    /**
     * Why a name cannot be added or renamed to — or null when it is
     * fine. Names are compared ignoring case.
     *
     * @param exceptId the profile being renamed: keeping its own name
     *        is not a collision.
     */
    fun nameProblem(raw: String, list: ProfileList, exceptId: Int?): String? {
        // Checks run on the cleaned name, so "  Sam  " and "sam" collide with an existing "Sam".
        val name = cleanName(raw)
        return when {
            name.isEmpty() -> "Type a name"
            list.profiles.any {
                // exceptId null means adding: every existing profile counts as a collision.
                it.id != exceptId && it.name.equals(name, ignoreCase = true)
            } -> {
                // Repeats the any() test to fetch the clash; first() cannot throw because any()
                // just matched.
                val taken = list.profiles.first {
                    it.id != exceptId && it.name.equals(name, ignoreCase = true)
                }
                "There's already a ${taken.name}"
            }
            else -> null
        }
    }

    /** The lowest of the 8 avatar indexes no profile is wearing, else 0. */
    fun freeAvatar(list: ProfileList): Int =
        (0 until 8).firstOrNull { a ->
            list.profiles.none { it.avatar == a }
        } ?: 0

    /**
     * Whether a pick made at [at] still counts at [now]: not when
     * launched from history, and only within [RESTART_WINDOW_MS].
     */
    fun restartChosen(at: Long, now: Long, fromHistory: Boolean): Boolean =
        !fromHistory && at > 0 && now - at in 0..RESTART_WINDOW_MS

    /** Ask once a second profile exists and none has been chosen yet. */
    fun showPicker(count: Int, chosen: Boolean): Boolean =
        count >= 2 && !chosen
}
