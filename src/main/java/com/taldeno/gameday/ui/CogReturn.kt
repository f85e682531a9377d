package com.taldeno.gameday.ui

// One-shot note of which header spot should get focus back. Set before
// leaving, taken by whichever spot's restore reacts.
class CogReturn {
    private var pending: HeaderSpot? = null

    fun set(spot: HeaderSpot = HeaderSpot.COG) {
        pending = spot
    }

    // Whether any spot was pending; clears it.
    fun take(): Boolean = takeSpot() != null

    // Hands back the pending spot once and forgets it.
    fun takeSpot(): HeaderSpot? = pending.also { pending = null }

    // Hands back whether search holds the pending flag once and
    // forgets it. A flag for another spot is left alone.
    fun takeSearch(): Boolean {
        // Only a pending SEARCH is taken here; any other pending spot stays for its own restore.
        val search = pending == HeaderSpot.SEARCH

        if (search) {
            pending = null
        }

        return search
    }
}
