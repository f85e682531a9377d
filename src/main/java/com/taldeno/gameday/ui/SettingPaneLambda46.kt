/*
 * Holds the settings pane's arguments as fields and passes them to settingsPanesLambda46, followed
 * by the Composer and int supplied at each call.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsRow

// Function2<Composer, Int, Unit> that forwards its captured settings state to settingsPanesLambda46.
internal class SettingPaneLambda46(private val category: SettingsCategory, private val model: SettingsModel, private val ui: SettingsUi, private val set: Set<SettingsRow>, private val gate: ProGate, private val tv: MtOnTv, private val function: Function1<SettingsRow, Unit>, private val i: Int) : Function2<Composer, Int, Unit> {
    /**
     * The parameter i shadows the field i, so the captured value is read as this.i and goes before
     * the composer, while the call-time i goes last.
     */
    override fun invoke(composer: Composer, i: Int) {
        settingsPanesLambda46(this.category, this.model, this.ui, this.set, this.gate, this.tv, this.function, this.i, composer, i);
    }
}
