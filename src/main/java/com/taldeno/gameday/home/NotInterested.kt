package com.taldeno.gameday.home

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle

/**
 * "Don't show again" for titles. The hidden list is a set of entries, each a comma-joined list of
 * item keys (`KIND:id`). Because a [VodTitle] may be a folder of copies, every copy's key is stored
 * at hide time so any one of them suppresses the whole folder.
 */
object NotInterested {

    fun key(kind: VodKind, id: Long): String = "${kind.name}:$id"

    /** The keys of every copy in [title] plus [item], without duplicates. */
    fun keys(item: VodItem, title: VodTitle?): List<String> {
        // The tapped item is appended last, so it is included even when title is null or does not
        // list it among its copies.
        val copies = (title?.copies?.map { it.item } ?: emptyList()) + item
        // An item listed both as a copy and as the tapped item yields one key, not two.
        return copies.map { key(it.kind, it.id) }.distinct()
    }

    /** The hidden-list entry for [title] tapped via [item]: its copy keys joined by `,`. */
    fun entry(item: VodItem, title: VodTitle?): String = keys(item, title).joinToString(",")

    /** Expand persisted entries into the flat set of every hidden copy-key. */
    fun expand(entries: Set<String>): Set<String> =
        if (entries.isEmpty()) emptySet() else entries.flatMapTo(HashSet()) { it.split(',') }

    /**
     * Matches one exact KIND:id; the set must already be flattened by expand, not raw comma-joined
     * entries.
     */
    fun hides(item: VodItem, set: Set<String>): Boolean =
        set.isNotEmpty() && key(item.kind, item.id) in set

    /** A folder hides if ANY of its copies is hidden. */
    fun hides(title: VodTitle, set: Set<String>): Boolean =
        set.isNotEmpty() && title.copies.any { hides(it.item, set) }

    /**
     * An empty set returns the input list itself, skipping the per-title scan.
     */
    fun filter(titles: List<VodTitle>, set: Set<String>): List<VodTitle> =
        if (set.isEmpty()) titles else titles.filterNot { hides(it, set) }
}
