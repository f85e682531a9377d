/*
 * Builds the Settings chip item: never selected, no badge, and a click runs onSettings.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun filterBarSettingsChip(
    onSettings: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Chip("Settings", null, false, onClick = onSettings)
}
