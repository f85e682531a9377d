package com.taldeno.gameday.ui

import com.taldeno.gameday.settings.SettingsRow

// Moves focus to the given row of the movies pane.
internal suspend fun focusMoviesRow(ui: SettingsUi, row: SettingsRow) {
    // Callers choose the row; nothing here checks that it belongs to the movies pane.
    ui.focusSoon(row)
}
