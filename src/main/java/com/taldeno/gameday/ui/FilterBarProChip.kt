/*
 * Builds the Pro chip item. It is never shown as selected, and its label is "Pro" while proActive,
 * else "Get Pro".
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun filterBarProChip(
    proActive: Boolean,
    onPro: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Chip(if (proActive) "Pro" else "Get Pro", null, false, onClick = onPro)
}
