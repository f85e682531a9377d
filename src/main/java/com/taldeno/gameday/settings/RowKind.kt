package com.taldeno.gameday.settings

/** What a tap does. */
enum class RowKind {
    /**
     * Values are listed in this order.
     */
    CYCLE,   // click through the value list
    PICKER,  // open a full-screen chooser
    PAGE,    // drill into a dedicated sub-page
    SWITCH,  // on / off
    ACTION,  // run something
    FOLD,    // expand more rows beneath
    CARD,    // open a dedicated screen
    INFO,    // read-only
}
