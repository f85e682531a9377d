package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle

/**
 * The row policy behind the translate screen: two rows, *Ready* (titles
 * with a YES verdict) and *Likely* (titles a clue or a MAYBE verdict
 * points at). [Row] carries the full counts as well as the capped rows,
 * so callers read them instead of re-counting.
 */
object TranslateRows {

    /** How many titles one row may show. */
    const val ROW = 12

    /**
     * Splits [titles] into the ready ones (verdict YES) and the likely
     * ones (no verdict or MAYBE, with a clue other than NONE), strong
     * clues first.
     */
    fun filter(
        titles: List<VodTitle>,
        verdict: (VodTitle) -> Verdict?,
        clue: (VodTitle) -> LikelyClues.Strength,
    ): Pair<List<VodTitle>, List<VodTitle>> {
        val ready = titles.filter { verdict(it) == Verdict.YES }
        // NO verdicts fall in neither list; verdict may run up to three times per title here and
        // below.
        val rest = titles.filter { verdict(it) == null || verdict(it) == Verdict.MAYBE }
        // One score per title, so sorting does not re-run `verdict` or `clue`.
        val likely = rest
            .map { it to if (verdict(it) == Verdict.MAYBE) LikelyClues.Strength.STRONG else clue(it) }
            .filter { it.second != LikelyClues.Strength.NONE }
            .sortedBy { (_, strength) -> if (strength == LikelyClues.Strength.STRONG) 0 else 1 }
            .map { (title, _) -> title }
        // Unlike build, ready keeps the order of titles and neither list is capped.
        return ready to likely
    }

    /**
     * The counts cover every match, so they can exceed the list sizes.
     */
    class Row(
        val ready: List<VodTitle>,
        val likely: List<VodTitle>,
        val readyCount: Int,
        val likelyCount: Int,
    ) {
        /** True when nothing is ready yet. */
        val newViewer get() = readyCount == 0
        /**
         * Read from the capped lists, so a zero limit makes a row empty even when counts are
         * positive.
         */
        val empty get() = ready.isEmpty() && likely.isEmpty()
    }

    fun build(
        titles: List<VodTitle>,
        verdictAt: (VodTitle) -> Pair<Verdict, Long>?,
        pool: List<VodTitle>,
        clue: (VodTitle) -> LikelyClues.Strength,
        limit: Int = ROW,
    ): Row {
        // Titles with no verdict are dropped here, so they can reach Likely only through the pool.
        val verdicts = titles.mapNotNull { title -> verdictAt(title)?.let { title to it } }

        // Ready: titles with a YES verdict, newest stamp first; equal stamps
        // keep the order of [titles].
        val ready = verdicts.filter { it.second.first == Verdict.YES }
            .sortedByDescending { it.second.second }
            .map { it.first }

        // Likely: pool titles without a settled verdict. A MAYBE verdict keeps
        // the title in reach and counts as a strong clue; the rest are scored
        // by `clue`. Strong ones come first, otherwise pool order is kept.
        val maybe = verdicts.filter { it.second.first == Verdict.MAYBE }.map { it.first }
        val maybeKeys = maybe.mapTo(HashSet()) { it.key }
        // A MAYBE verdict removes a key from the exclusion set, so only YES and NO titles leave
        // the pool; a title with both a verdict and a pool entry is scored once.
        val excluded = verdicts.mapTo(HashSet()) { it.first.key } - maybeKeys
        // The index breaks ties so strong clues lead while pool order holds within each strength;
        // the first copy of a duplicate key wins.
        val likely = pool
            .distinctBy { it.key }
            .filter { it.key !in excluded }
            .map { it to (if (it.key in maybeKeys) LikelyClues.Strength.STRONG else clue(it)) }
            .filter { it.second != LikelyClues.Strength.NONE }
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<Pair<VodTitle, LikelyClues.Strength>>>(
                    { if (it.value.second == LikelyClues.Strength.STRONG) 0 else 1 },
                    { it.index },
                )
            )
            .map { it.value.first }

        // Counts are taken before capping, so with 20 ready titles and limit 12 the row shows 12
        // and readyCount is 20.
        return Row(
            ready = ready.take(limit),
            likely = likely.take(limit),
            readyCount = ready.size,
            likelyCount = likely.size,
        )
    }

    /** The caption for a row: ready and likely counts. */
    fun countLine(row: Row): String =
        "${if (row.readyCount == 0) "0 checked yet" else "${row.readyCount} ready"} · ${row.likelyCount} likely"

    /** The clue for one file, from its name, category and extension. */
    fun clueOf(item: VodItem, category: String?): LikelyClues.Strength =
        LikelyClues.of(item.name, category, item.ext)
}
