package com.taldeno.gameday.home

/**
 * Pure, testable brain for the first-launch onboarding: which suggestion cards
 * to show, how many of them have been tried, and whether the cards still show.
 * Callers pass already-loaded values in and read decisions out.
 */
object Welcome {

    /** How many launches the onboarding shows for. */
    const val LAUNCHES = 3

    /**
     * Exit ramp: once this many of the shown suggestions have been tried
     * (opened as a how-to or actually used), the onboarding stops showing.
     */
    const val ENOUGH_TRIED = 2

    /**
     * Up to three ordered suggestions. With setup picks, the first pick leads to
     * the Channel Hopper and a pick with a wall leads to the walls; without picks,
     * Live TV tips are shown. Translation, phone typing and live-TV rewind fill
     * any remaining slots, in that order.
     */
    fun suggestions(picks: List<SetupPick>, translateLanguage: String?): List<Suggestion> {
        // Slots fill in priority order and any later step adds only while fewer than three are
        // present, so the result holds at most three items.
        val s = ArrayList<Suggestion>()
        if (picks.isNotEmpty()) {
            val first = picks.first()
            s += Suggestion(HowTo.HOPPER, "You picked ${first.short}", "Channel Hopper", "while you watch to flip between games.")
            // Prefer a different pick with a wall; otherwise any pick with a wall.
            var second = picks.firstOrNull { it.wall != null && it !== first }
            // With a single pick that has a wall, the same pick drives both the hopper and the
            // walls cards.
            if (second == null) second = picks.firstOrNull { it.wall != null }
            second?.let {
                // When next is null the sentence is simply left off, because orEmpty turns the
                // missing tail into nothing.
                val nextLine = it.next?.let { n -> " Next one: $n." }.orEmpty()
                s += Suggestion(HowTo.WALLS, "You picked ${it.short}", "The ${it.wall}", "Every feed side by side on one screen.$nextLine")
            }
        } else {
            s += Suggestion(HowTo.NUMBERS, "For Live TV", "Favourites by number", "Press 3 for your third favourite, on any remote with numbers.")
            s += Suggestion(HowTo.PEEK, "For Live TV", "Peek before you switch", "See what's on before the channel changes.")
        }
        // Without picks the two Live TV tips already fill two slots, so translation takes the
        // third and the phone and rewind cards are skipped.
        if (translateLanguage != null && s.size < 3) {
            s += Suggestion(HowTo.TRANSLATE, "You watch in $translateLanguage", "Translated subtitles", "Movies and shows in $translateLanguage, made on this TV.")
        }
        if (s.size < 3) s += Suggestion(HowTo.PHONE, "For everyone", "Type on your phone", "Search with your phone's keyboard, not the remote's.")
        if (s.size < 3) s += Suggestion(HowTo.REWIND, "For everyone", "Pause & rewind live TV", "Pause any channel and pick up where you left it.")
        // Only the fallback steps are guarded by size, so this take(3) is the final limit on the
        // list.
        return s.take(3)
    }

    /** How many of [shown] have demonstrably been tried. */
    fun tried(shown: List<Suggestion>, opened: Set<HowTo>, counts: Map<UseEvent, Int>): Int =
        shown.count { it.howTo in opened || (counts[it.howTo.event] ?: 0) >= 1 }

    /**
     * Whether the onboarding appears right now: from the first launch through
     * [LAUNCHES], and only while fewer than [ENOUGH_TRIED] suggestions were tried.
     */
    fun shows(launch: Int, tried: Int): Boolean =
        launch in 1..LAUNCHES && tried < ENOUGH_TRIED
}
