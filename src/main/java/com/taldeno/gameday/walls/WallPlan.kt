package com.taldeno.gameday.walls

/** Everything one panel needs. */
data class WallPlan(
    val kind: WallKind,

    /** Cards airing right now. */
    val live: List<WallDate>,

    /** What is coming, soonest first. */
    val upcoming: List<WallDate>,

    val off: Boolean,

    val offHint: String,

    val quiet: String? = null,
) {
    /**
     * A panel is live whenever at least one card is on air, whatever is upcoming.
     */
    val isLive get() = live.isNotEmpty()
    /**
     * Null when nothing is coming; upcoming is kept soonest first, so this is the nearest date.
     */
    val next get() = upcoming.firstOrNull()

    /** What a reminder aims at: for COURT the first headline date coming up,
     *  otherwise (or when there is none) the next date. */
    val remindTarget: WallDate?
        get() = if (kind == WallKind.COURT) upcoming.firstOrNull { it.headline } ?: next else next
}
