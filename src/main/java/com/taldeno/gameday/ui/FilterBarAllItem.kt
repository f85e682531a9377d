/*
 * Renders the leading "All" chip of the filter bar. It shows as selected only while no filter is
 * chosen, and clicking it passes null to onSelect to clear the selection.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FilterBarAllItem(
    private val selected: com.taldeno.gameday.ui.HomeFilter?,
    private val onSelect: kotlin.jvm.functions.Function1<com.taldeno.gameday.ui.HomeFilter?, kotlin.Unit>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> kotlin.Unit {
  @Composable
  public override fun invoke(
    LazyItemScope: LazyItemScope,
  ) {
    Chip(
        label = "All",
        badge = null,
        selected = selected == null,
        onClick = { onSelect(
            null
        ) })
  }
}
