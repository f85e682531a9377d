package com.taldeno.gameday

import com.taldeno.gameday.data.LiveChannel

// Orders channels whose group belongs to a chosen country first.
internal class ChosenCountryFirst(
    private val chosen: Set<String>,
    private val model: LiveTvModel,
) : Comparator<LiveChannel> {
    /**
     * Arguments are swapped so true sorts before false; channels with an unknown group count as
     * not chosen.
     */
    override fun compare(a: LiveChannel, b: LiveChannel): Int =
        compareValues(
            chosen.contains(model.groupCountry[b.categoryId].orEmpty()),
            chosen.contains(model.groupCountry[a.categoryId].orEmpty()),
        )
}
