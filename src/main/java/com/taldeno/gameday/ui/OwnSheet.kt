package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.own.OwnSub

/**
 * What the Own panel shows: its [lines], the own subtitle [showing], if any, and its actions.
 * [onNudge] shifts the showing subtitle's timing by a step in milliseconds; [onAdd], when present,
 * adds another one, and [onRemove] removes the showing one. [carried] is how many entries the
 * load brought over from the load before it.
 */
class OwnSheet(
    val lines: List<SheetExtra>,
    val showing: OwnSub?,
    val onNudge: (deltaMs: Long) -> Unit,
    val onAdd: (() -> Unit)?,
    val onRemove: () -> Unit,
    val carried: Int = 0,
)
