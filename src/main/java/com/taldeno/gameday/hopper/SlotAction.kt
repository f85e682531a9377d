package com.taldeno.gameday.hopper

/** The operations on a hopper tile, with their display labels. */
enum class SlotAction(val label: String) {
    PIN("Pin"),
    UNPIN("Unpin"),
    MOVE_LEFT("Move left"),
    MOVE_RIGHT("Move right"),
    REMOVE("Remove"),
    HOP_BACK("Hop back"),
    /**
     * Labels are display text only; nothing here parses them back into actions.
     */
    FILL_TOP("Fill with today's top games"),
    LOAD_SET("Load a set…"),
}
