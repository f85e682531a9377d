package com.taldeno.gameday.home

/**
 * The home layout's fixed sizes, in px, with no Android types, so the first-screen
 * totals can be checked on the JVM.
 */
object HomeLayout {

    /** The smallest supported screen height. */
    const val SCREEN_H = 540

    const val SAFE_TOP = 27

    const val EDGE = 48   // page margins, left and right
    const val META_GAP = 4
    const val TITLE_GAP = 6

    /** Line heights. */
    const val KICKER_LINE = 14
    const val META_LINE = 18
    const val TITLE_LINE = 34

    const val TITLE_MAX_LINES = 2

    /** Keeps the title clear of the hero art. */
    const val TITLE_WIDTH = 620

    const val CARD_W = 207
    const val CARD_H = 86
    const val ROW_PAD = 4   // padding on every row card
    const val CARD_GAP = 12
    const val SECTION_BELOW = 6

    const val SECTION_TITLE = 20

    const val DOOR_H = 92
    const val BUTTON_H = 34
    const val ART_WIDTH = 0.58f
    const val ART_H = 250

    const val ART_CLEAR = 55
    const val ART_SOLID = 125
    const val ART_ALPHA = 0.7f
    const val ART_FADE_OUT = 0.6f
    const val ART_FADE_IN = 0.4f

    const val HERO_GAP = 30
    const val HERO_H = 170
    const val HEADER = 36
    const val TRY_H = 150
    const val BUTTONS_GAP = 16
    const val DOORS_GAP = 26

    const val WELCOME_GAP = 24

    /** Height of the hero's text block for a given number of wrapped title lines. */
    fun heroContent(titleLines: Int): Int =
        titleLines * TITLE_LINE + KICKER_LINE + META_GAP + TITLE_GAP + META_LINE + BUTTONS_GAP + BUTTON_H

    /** Top to bottom of the first screen, whichever state it is in. */
    fun firstScreen(layout: FirstScreen): Int = SAFE_TOP + HERO_GAP + HEADER + when (layout) {
        // Worked total for the busiest state: 93 + 170 + 20 + 6 + 4 + 86 + 4 + 26 + 92 = 501,
        // which leaves 39 px of the 540 screen.
        FirstScreen.HERO_AND_ROW -> HERO_H + SECTION_TITLE + SECTION_BELOW + ROW_PAD + CARD_H + ROW_PAD +
            DOORS_GAP + DOOR_H
        FirstScreen.HERO_ONLY -> HERO_H + DOORS_GAP + DOOR_H
        FirstScreen.ROW_ONLY -> SECTION_TITLE + SECTION_BELOW + ROW_PAD + CARD_H + ROW_PAD + DOORS_GAP + DOOR_H
        FirstScreen.DOORS_ONLY -> DOORS_GAP + DOOR_H
        // The welcome row adds no ROW_PAD. heroContent(1) = 126, so the total is 93 + 126 + 150 +
        // 20 + 6 + 86 = 481.
        FirstScreen.WELCOME -> heroContent(1) + TRY_H + SECTION_TITLE + SECTION_BELOW + CARD_H
    }

    enum class FirstScreen { HERO_AND_ROW, HERO_ONLY, ROW_ONLY, DOORS_ONLY, WELCOME }
}
