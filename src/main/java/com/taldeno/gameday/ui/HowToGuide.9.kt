package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.UseEvent
import kotlinx.coroutines.delay

/** The guides as a grid — every one reachable by scrolling, none hidden. */
@Composable
fun HowTosScreen(
    guides: List<HowTo>,
    usage: Map<UseEvent, Int>,
    onOpen: (HowTo) -> Unit,
    onBack: () -> Unit,
    dialogOpen: Boolean = false,
) {
    // Back is taken here and handed to onBack instead of leaving the screen by default.
    BackHandler(onBack = onBack)

    var selected by remember { mutableStateOf<HowTo?>(null) }
    // A remembered guide that has left the list falls back to the first one; an empty list leaves
    // current null, so no card gets the requester.
    val current = selected?.takeIf { it in guides } ?: guides.firstOrNull()
    // Focus target for the current card, pulled onto it once the list opens.
    val firstCardFocus = remember { FocusRequester() }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 40.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("How-tos", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        val learned = guides.count { it.learned(usage) }
        Text(
                text = "$learned of ${guides.size} learned  ·  OK opens a guide",
                color = Palette.dim,
                fontSize = 14.sp,
        )
        Spacer(Modifier.height(16.dp))

        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Keys come from name(), so two guides with the same name would clash as grid keys.
            itemsIndexed(guides, key = { _, h -> h.name() }) { _, guide ->
                HowToCard(
                        guide,
                        Modifier
                            .then(if (guide == current) Modifier.focusRequester(firstCardFocus) else Modifier)
                            .onFocusChanged { if (it.isFocused) selected = guide },
                        guide.learned(usage),
                ) {
                    // Set before onOpen so the same card takes focus back once the opened guide
                    // closes.
                    selected = guide
                    onOpen(guide)
                }
            }
        }

    }

    // While no dialog is open, retry pulling focus onto the card a few times
    // until the grid is ready to take it.
    LaunchedEffect(dialogOpen) {
        // While a dialog is open focus belongs to it; when dialogOpen turns false the effect
        // restarts and pulls focus back to the card.
        if (dialogOpen) return@LaunchedEffect
        // Six tries 50 ms apart give the grid about 300 ms to lay out the current card before
        // giving up silently.
        repeat(6) {
            delay(50)
            // requestFocus throws while the card isn't attached to the focus tree yet; runCatching
            // turns that into a retry, and the first success ends the loop.
            if (runCatching { firstCardFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}
