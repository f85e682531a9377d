package com.taldeno.gameday.settings

/**
 * Where Settings should OPEN — a directed hand-off, so the other surfaces never
 * need to know which section any row is under.
 */
data class SettingsTarget(
    val category: SettingsCategory,
    val row: SettingsRow? = null,
) {
    init {
        // Fails fast at construction, so a mismatched target never reaches the Settings screen.
        require(row == null || row.category == category) { "$row isn't in $category" }
    }
}
