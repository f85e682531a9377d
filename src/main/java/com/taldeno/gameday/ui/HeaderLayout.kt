package com.taldeno.gameday.ui

/**
 * Where the header's centre row sits: centred in the header when there is room,
 * and moved aside only when there is not.
 */
internal object HeaderLayout {
    /** The smallest clear space kept either side of the row. */
    const val GAP = 16

    /**
     * The row's left edge within a header `width` wide.
     *
     * [start] and [end] are the clear zones at the left and right edges and
     * [centre] is the row's own width. When the centred row would meet either
     * zone it is held [gap] clear of it.
     */
    fun centreX(
        width: Int,
        start: Int,
        centre: Int,
        end: Int,
        gap: Int,
    ): Int {
        // Integer division rounds down, so an odd leftover puts the row one pixel left of true
        // centre: width 101, centre 40 gives 30.
        val centred = (width - centre) / 2
        val least = start + gap
        // Furthest left edge that still leaves gap before the end zone; negative when the header
        // is too narrow.
        val most = width - end - gap - centre
        // Too narrow to clear both zones: hold the row against the start zone.
        return if (most >= least) centred.coerceIn(least, most) else least
    }
}
