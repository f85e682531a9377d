/*
 * Groups rows by section, flattening them in section order for resort timing and key lookup.
 */
package com.taldeno.gameday.onnow

class OnNowList(
    val sections: List<Pair<OnNowSection, List<OnNowRow>>>,
    val noGuide: Int,
) {
    val rows: List<OnNowRow> = sections.flatMap { it.second }
    val resortAt: Long? = OnNow.resortAt(rows)
    /**
     * Built on first use; a duplicate key keeps its last row.
     */
    val byKey: Map<String, OnNowRow> by lazy { rows.associateBy { it.key } }

    companion object {
        val EMPTY = OnNowList(emptyList(), 0)
    }
}
