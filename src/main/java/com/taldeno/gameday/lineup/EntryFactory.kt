/*
 * Adapts TvClassifier.assembleEntry into a nine-argument function value by binding the Long-keyed
 * channel map and the result list given at construction. Every invocation passes those same two
 * collections along with its own arguments, so whatever they hold is shared across all calls on
 * one instance.
 */
package com.taldeno.gameday.lineup

import java.util.ArrayList
import java.util.HashMap

import kotlin.Pair

internal class EntryFactory(
    private val entryOf: HashMap<Long, TvChannel>,
    private val made: ArrayList<Pair<TvChannel, List<TvClassifier.Item>>>,
) : (String, String, String, TvSection, Genre?, List<TvClassifier.Item>, String?, String?, List<String>) -> TvChannel {
    override operator fun invoke(
        key: String,
        name: String,
        channelKey: String,
        section: TvSection,
        genre: Genre?,
        items: List<TvClassifier.Item>,
        guide: String?,
        symbol: String?,
        tags: List<String>,
    ): TvChannel = TvClassifier.assembleEntry(
        entryOf, made,
        key, name, channelKey, section, genre, items, guide, symbol, tags,
    )
}
