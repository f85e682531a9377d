/*
 * Holds every argument of one settings row in an object that can be called with a composer and an
 * int. This lets the row be drawn again from the same captured values.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.settings.SettingsRow

// Recomposes a settings row with the arguments it was first composed with.
class SettingsRowLambda(
    private val ui: SettingsUi,
    private val row: SettingsRow,
    private val label: String,
    private val value: String?,
    private val sub: String?,
    private val enabled: Boolean?,
    private val editing: Boolean,
    private val focused: Boolean,
    private val editable: Boolean,
    private val mark: Mark,
    private val onAdjust: (Int) -> Unit,
    private val onFire: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Passes the stored values to recomposeSettingsRow unchanged and in declared order, with p1
     * and p2 appended last. Nothing is checked here.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        return recomposeSettingsRow(
            ui,
            row,
            label,
            value,
            sub,
            enabled,
            editing,
            focused,
            editable,
            mark,
            onAdjust,
            onFire,
            changed,
            changed1,
            default,
            p1,
            p2
        )
    }
}
