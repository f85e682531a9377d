package com.taldeno.gameday.data

import java.util.Comparator

/**
 * One movie or show, grouping every copy of it across language, quality and variant tag,
 * so the viewer gets one page per title and picks the version there.
 */
class VodTitle(
    val key: String,
    val kind: VodKind,
    val copies: List<VodCopy>,
) {
    /**
     * The copies grouped by [VodCopy.slot], each slot's copies ordered by [BEST_COPY].
     * Slots are sorted by language label, then highest quality first, then variant tag.
     */
    val slots: List<Slot> =
        copies.groupBy { it.slot }
            .map { (key, set) -> Slot(key, set.sortedWith(BEST_COPY)) }
            .sortedWith(compareBy({ it.key.lang.label }, { -it.key.quality.ordinal }, { it.key.variant ?: "" }))

    /** True when there is more than one slot to choose from. */
    val hasChoice: Boolean get() = slots.size > 1

    /** The first year any copy knows. */
    val year: String? = copies.firstNotNullOfOrNull { it.year }

    /**
     * maxOf throws on an empty list, so a title must always hold at least one copy; the newest
     * copy's time stands for the whole title.
     */
    val added: Long = copies.maxOf { it.item.added }
    /**
     * The best rating any copy reports, or null when none has one.
     */
    val rating: Double? = copies.mapNotNull { it.item.rating }.maxOrNull()
    val poster: String? = copies.firstNotNullOfOrNull { it.item.poster }
    val genre: String? = copies.firstNotNullOfOrNull { it.item.genre }

    /** The plot of an English copy if one has it, else the first plot of any copy. */
    val plot: String? = copies.filter { it.lang.base == "EN" }.firstNotNullOfOrNull { it.item.plot }
        ?: copies.firstNotNullOfOrNull { it.item.plot }

    val backdrop: String? = copies.firstNotNullOfOrNull { it.item.backdrop }

    /**
     * Matches on id and kind together, since a movie and a series can share the same numeric id.
     */
    fun copyOf(item: VodItem): VodCopy? = copies.firstOrNull { it.item.id == item.id && it.item.kind == item.kind }

    /** The slot that holds this exact copy, if any. */
    fun slotOf(copy: VodCopy): Slot? = slots.firstOrNull { slot -> slot.copies.any { it === copy } }

    /**
     * Lists slot labels in the same sorted order the viewer sees.
     */
    override fun toString(): String = "$key ${copies.size} copies ${slots.map { it.key.label }}"

    /**
     * BEST_COPY sorts false before true, so each null check pushes the copy lacking that field
     * later; negating added puts the newest first.
     */
    private companion object {
        /**
         * Order of preference within a slot: non-special copies first, then those with a
         * poster, then those with a year, then the most recently added, then the lowest id.
         */
        private val BEST_COPY: Comparator<VodCopy> = compareBy(
            { it.special },
            { it.item.poster == null },
            { it.year == null },
            { -it.item.added },
            { it.item.id },
        )
    }
}
