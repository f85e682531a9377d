package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.own.OwnSub
import com.taldeno.gameday.tracks.own.OwnSubsDesk

/** Menu removal of an own-track sub; returns whether the desk removed it. */
fun removeOwnSub(desk: OwnSubsDesk, sub: OwnSub): Boolean =
    desk.remove(sub.id, OwnSubsDesk.Why.MENU)
