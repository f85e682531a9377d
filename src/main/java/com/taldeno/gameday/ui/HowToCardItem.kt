/*
 * Renders a lazy-list slot as a HowToCard: the entry is cast to HowTo, its name gives focus key
 * "howto:<name>", and clicks run a HowToClickAction for it.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.taldeno.gameday.home.HowTo

/** Items of the GetMore guides list: one card per [HowTo]. */
internal class HowToCardItem(
    private val items: List<Any>,
    private val focusKey: (String) -> Modifier,
    private val actions: HomeActions,
) : @Composable LazyItemScope.(itemIndex: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int,
    ) {
        // Any entry that is not a HowTo throws ClassCastException here.
        val howTo = items[itemIndex] as HowTo
        HowToCard(
            body = howTo,
            modifier = focusKey("howto:${howTo.name}"),
            onClick = remember(actions, howTo) {
                // Remembered on actions and howTo, so recomposition reuses one handler until
                // either changes.
                HowToClickAction(
                    actions = actions,
                    howTo = howTo,
                )
            },
        )
    }
}
