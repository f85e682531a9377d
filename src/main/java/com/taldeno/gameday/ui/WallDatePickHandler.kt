/*
 * Turns onWallDatePicked into a two-argument callback. The standalone flag, back action,
 * reminders, onPick callback and both pending-pick states are captured once. Each invoke forwards
 * them, unchanged, together with the picked date and name.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.WallDate

/** Adapter implementing a (WallDate, String) -> Unit producer. */
class WallDatePickHandler(
    private val standalone: Boolean,
    private val onBack: () -> Unit,
    private val reminders: Reminders,
    private val onPick: (WallDate, String) -> Unit,
    private val pendingPick: MutableState<WallDate?>,
    private val pendingName: MutableState<String>,
) : Function2<WallDate, String, Unit> {
    override fun invoke(date: WallDate, name: String) =
        onWallDatePicked(standalone, onBack, reminders, onPick, pendingPick, pendingName, date, name)
}
