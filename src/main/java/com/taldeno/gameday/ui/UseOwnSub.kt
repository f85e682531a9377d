package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.own.OwnSub
import com.taldeno.gameday.tracks.own.OwnSubsDesk

// Picks the automatic own subtitle when the screen opens.
internal fun useOwnSub(desk: OwnSubsDesk, auto: OwnSub) {
    // OPEN marks this choice as made when the screen opened, not by the user.
    desk.use(auto.id, OwnSubsDesk.Why.OPEN)
}
