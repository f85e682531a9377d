/*
 * Renders the chip at a given list index as a lazy-list item. It shows as selected when its filter
 * equals the current one, and clicking it passes that filter to onSelect.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FilterBarChipItem(
    private val items: kotlin.collections.List<com.taldeno.gameday.ui.HomeChips.Chip>,
    private val selected: com.taldeno.gameday.ui.HomeFilter?,
    private val onSelect: kotlin.jvm.functions.Function1<com.taldeno.gameday.ui.HomeFilter?, kotlin.Unit>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, kotlin.Int) -> kotlin.Unit {
  @Composable
  public override fun invoke(
    LazyItemScope: LazyItemScope,
    index: Int,
  ) {
    val chip = items[index]
    // The badge shows chip.live when it is above zero and chip.total otherwise. For example, live
    // 2 and total 9 gives "2" and sets the live flag, while live 0 gives "9".
    Chip(
        label = chip.label,
        badge = (if (chip.live > 0) chip.live else chip.total).toString(),
        selected = selected == chip.filter,
        live = chip.live > 0,
        onClick = { onSelect(
            chip.filter
        ) })
  }
}
