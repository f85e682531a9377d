package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.own.OwnSub
import com.taldeno.gameday.tracks.own.OwnSubsDesk

/** Menu pick: puts the sub's track to use. */
fun pickOwnSub(desk: OwnSubsDesk, sub: OwnSub) {
    desk.use(sub.id, OwnSubsDesk.Why.MENU)
}
