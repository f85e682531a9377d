package com.taldeno.gameday.ui

import com.taldeno.gameday.settings.SettingsRow

// Moves focus to the given row of the subtitles pane.
internal suspend fun focusSubtitlesRow(ui: SettingsUi, row: SettingsRow) {
    // Any row is accepted; the caller must pass one shown in the subtitles pane.
    ui.focusSoon(row)
}
