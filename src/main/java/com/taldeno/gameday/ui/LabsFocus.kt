package com.taldeno.gameday.ui

import com.taldeno.gameday.settings.SettingsRow

// Focus the Labs row when Labs is on, else the About row.
internal suspend fun focusLabsRow(ui: SettingsUi) {
    // Only an explicit true picks Labs; false or null both fall back to About.
    ui.focusSoon(if (LabsState.on == true) SettingsRow.LABS else SettingsRow.ABOUT)
}
