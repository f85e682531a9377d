/*
 * Builds the lazy-row item for each filter chip from its index in chips, working out its badge,
 * selection and live state.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * For example, live 3 of total 10 shows "3" with a live dot, while live 0 of total 10 shows "10"
 * with no dot.
 */
internal fun filterBarChip(
    chips: List<HomeChips.Chip>,
    selected: HomeFilter?,
    onSelect: (HomeFilter?) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chip = chips[index]
    // Live chips count the live games, others the total.
    val badge = (if (chip.live > 0) chip.live else chip.total).toString()
    val isSelected = selected == chip.filter
    val isLive = chip.live > 0
    val onClick = remember(onSelect, chip) { FilterBarChipClick(onSelect, chip) }
    Chip(chip.label, badge, isSelected, isLive, onClick)
}
