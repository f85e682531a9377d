package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Trailing item of a title row that shows the "see all" card.
 */
@Composable
internal fun LazyItemScope.VodBrowseTitleRowSeeAll(onSeeAll: () -> Unit) {
    // The card receives the callback unchanged; nothing else runs here.
    SeeAllCard(onSeeAll)
}
