/*
 * Draws the all-guides slot of a lazy list as a fixed 196 by 158 dp HomeCard, focused through key
 * "howto:all", whose click runs actions.allGuides.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Card that opens all guides through [HomeActions.allGuides]. */
internal class AllGuidesCardItem(
    private val items: List<Any>,
    private val focusKey: (String) -> Modifier,
    private val actions: HomeActions,
) : @Composable LazyItemScope.(itemIndex: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int,
    ) {
        // The entry at itemIndex must be Unit, or this cast throws ClassCastException before the
        // card draws.
        val unused = items[itemIndex] as Unit
        HomeCard(
            modifier = focusKey("howto:all"),
            width = 196.dp,
            height = 158.dp,
            onClick = actions.allGuides,
            content = allGuidesCardContent,
        )
    }
}
