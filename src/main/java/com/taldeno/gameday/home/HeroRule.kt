package com.taldeno.gameday.home

/** The rule that picked the hero item. */
enum class HeroRule {
    /** A followed team's game. */
    TEAM_LIVE,

    /** A live wall. */
    WALL_LIVE,

    /** A reminder. */
    REMINDER,

    /** Finish what you started. */
    PART_WATCHED,

    /** Your usual channel. */
    USUAL_CHANNEL,

    /** Something new. */
    SOMETHING_NEW,
}
