package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.own.OwnSubsDesk

// Shifts the own subtitle timing by deltaMs from the menu.
internal fun nudgeOwnSub(desk: OwnSubsDesk, deltaMs: Long) {
    // Null target with MENU records this as a menu nudge of deltaMs.
    desk.nudge(null, deltaMs, OwnSubsDesk.Why.MENU)
}
