package com.taldeno.gameday

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.match.Text

// Every query term must follow a space in the channel's folded title. The folded titles are
// built once and cached on the model; channels of chosen countries sort first and the result
// stops at [limit].
internal class SearchTask(private val query: String, private val model: LiveTvModel, private val limit: Int) {
    fun execute(): List<LiveChannel> {
        // A query of only spaces gives no terms and an empty result.
        val terms = Text.norm(query).trim().split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        // The index is built from the channels on first search and reused until the model clears
        // it.
        val folded = model.searchIndex ?: model.channels.map { Text.norm(it.title) to it }.also { model.searchIndex = it }
        val chosen = model._state.value.chosen.toSet()
        return folded.asSequence()
            .filter { (title, _) -> terms.all { title.contains(" $it") } }
            .map { it.second }
            .sortedWith(ChosenCountryFirst(chosen, model))
            .take(limit)
            .toList()
    }
}
