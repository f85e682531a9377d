/*
 * Renders a caption as a lazy-list item in the filter bar by passing the text to NextWallLine with
 * 8 dp of start padding.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FilterBarCaptionItem(
    private val caption: String
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> kotlin.Unit {
  @Composable
  public override fun invoke(
    LazyItemScope: LazyItemScope,
  ) {
    NextWallLine(
        caption,
        Modifier.padding(start = 8.dp))
  }
}
