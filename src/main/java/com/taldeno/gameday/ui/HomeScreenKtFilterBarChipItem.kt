package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun HomeScreenKtFilterBarChipItem(
    chips: List<HomeChips.Chip>,
    selected: HomeFilter?,
    onSelect: (HomeFilter?) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chip = chips[index]
    val label = chip.label
    // Live chips count the live games, others the total.
    val valueOf = (if (chip.live > 0) chip.live else chip.total).toString()
    val z = selected == chip.filter
    val z2 = chip.live > 0
    val onClick = remember(onSelect, chip) { HomeScreenKtFilterBarChipClick(onSelect, chip) }
    Chip(label, valueOf, z, z2, onClick)
}
