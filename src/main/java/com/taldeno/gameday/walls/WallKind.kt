package com.taldeno.gameday.walls

/**
 * The kinds of wall, each with its kicker label.
 */
enum class WallKind(val kicker: String) {
    /**
     * The kicker is the label shown for the kind.
     */
    PIT("Pit Wall"),
    COURT("Court Wall"),
    GOLF("Golf Wall"),
    SUNDAY("Sunday Wall"),
    MATCHDAY("Matchday Wall");
}
