/*
 * Renders the Pro chip, labelled "Pro" when proActive is true and "Get Pro" otherwise. It never
 * shows as selected, and clicking it calls onPro.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FilterBarProItem(
    private val proActive: Boolean,
    private val onPro: () -> Unit
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> kotlin.Unit {
  @Composable
  public override fun invoke(
    LazyItemScope: LazyItemScope,
  ) {
    Chip(label = if (proActive) "Pro" else "Get Pro", badge = null, selected = false, onClick
        = onPro
    )
  }
}
