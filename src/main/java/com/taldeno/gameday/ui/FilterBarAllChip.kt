/*
 * Builds the lazy-row item for the All chip. It is selected only while no filter is chosen, and a
 * click selects null.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun filterBarAllChip(
    selected: HomeFilter?,
    onSelect: (HomeFilter?) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    val onClick = remember(onSelect) { { onSelect(null) } }
    Chip("All", null, selected == null, onClick = onClick)
}
