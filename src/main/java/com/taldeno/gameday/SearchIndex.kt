package com.taldeno.gameday

import com.taldeno.gameday.data.VodItem

/** Items whose index name contains every word (each preceded by a space), at most 120, without repeats. */
internal suspend fun searchIndex(index: List<Pair<String, VodItem>>, words: List<String>): List<VodItem> =
    index.asSequence().filter { (name, _) ->
        words.all { w -> name.contains(" $w") }
    }.map { it.second }
        .distinctBy { it.title.lowercase() + it.year }
        .take(120)
        .toList()
