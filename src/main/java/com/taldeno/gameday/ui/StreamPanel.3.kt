package com.taldeno.gameday.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.taldeno.gameday.GameView

private val CARD_WIDTH = 116.dp
private val CARD_GAP = 7.dp

@Composable
private fun GameStripRow(
    games: List<GameView>,
    cardFocusRequesters: List<FocusRequester>,
    isFeatured: (GameView) -> Boolean,
    openGameId: String?,
    isAnnounced: (String) -> Boolean,
    focusRequesterForBand: (Int) -> FocusRequester,
    onCardFocused: (Int) -> Unit,
    onCardSelected: (Int) -> Unit,
) {
    var stripIndex by remember { mutableIntStateOf(0) }
    // Each step of stripIndex scrolls by one card plus one gap, for example 3 × (116 + 7) = 369dp.
    val sliceFraction by animateDpAsState(
        targetValue = (CARD_WIDTH + CARD_GAP) * stripIndex,
        animationSpec = tween(150),
        label = "strip",
    )
    // DstIn keeps the cards' pixels only where the gradient is opaque, so alpha falls from 1 to
    // 0.25 between stop0 and stop1 and reaches 0 at the edge.
    val fadeRight = remember<ContentDrawScope.() -> Unit> {
        {
            drawContent()
            val w = size.width
            // On a 360dp wide box, stop0 = (360 - 71) / 360 ≈ 0.80 and stop1 = (360 - 16) / 360 ≈
            // 0.96; both are clamped to 0..1 below so a narrow box still gives ordered stops.
            val stop0 = (w - 71.dp.toPx()) / w  // fully opaque until here
            val stop1 = (w - 16.dp.toPx()) / w    // mostly faded here
            drawRect(
                Brush.horizontalGradient(
                    0f to Color.Black,
                    stop0.coerceIn(0f, 1f) to Color.Black,
                    stop1.coerceIn(stop0.coerceIn(0f, 1f), 1f) to Color.Black.copy(alpha = 0.25f),
                    1f to Color.Transparent
                ),
                blendMode = BlendMode.DstIn
            )
        }
    }

    // The offscreen layer lets the DstIn fade act on the cards alone instead of punching through
    // whatever lies behind the strip.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()                                          // cards outside the row are clipped
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent(fadeRight)                              // fade cards out toward the right edge
            .padding(vertical = 3.dp)
    ) {
        // The offset is read in a lambda during placement, so each animation frame moves the row
        // without recomposing it; the sign shifts the strip left as stripIndex grows.
        val animateSlide: Density.() -> IntOffset = { IntOffset(-sliceFraction.roundToPx(), 0) }
        Row(
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .offset(animateSlide)
                .padding(start = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            games.forEachIndexed { index, game ->
                key(game.game.id) {
                    // Only the first card gets the flag passed here.
                    val color = index == 0
                    val defaultOpen = isFeatured(game)
                    val open = game.game.id == openGameId
                    val clickedColor = isAnnounced(game.game.id)
                    val selectGame = remember(index, onCardSelected) { { onCardSelected(index) } }
                    // The lambda captures index and games.size, so it is rebuilt when either
                    // changes and never keeps a stale count.
                    val cardLayout = remember(index, games, onCardFocused) {
                        { focusState: FocusState ->
                            if (focusState.isFocused) {
                                onCardFocused(index)
                                // When a card gains focus, PanelFocus.stripStart derives the new
                                // first visible card from the current start, the focused index and
                                // the count.
                                stripIndex = PanelFocus.stripStart(stripIndex, index, games.size)
                            }
                        }
                    }
                    val focusedStyle = remember<FocusProperties.() -> Unit>(
                        index,
                        cardFocusRequesters,
                        games,
                        focusRequesterForBand
                    ) {
                        {
                            // Focus is not allowed to leave the strip upward, and the first and
                            // last cards block moving past the ends, so focus does not wrap.
                            up = FocusRequester.Cancel
                            left = when {
                                index == 0 -> FocusRequester.Cancel
                                else -> cardFocusRequesters[index - 1]
                            }
                            right = when {
                                index == games.lastIndex -> FocusRequester.Cancel
                                else -> cardFocusRequesters[index + 1]
                            }
                            // Moving down goes to a requester chosen per card index, which lets
                            // each card point at its own band.
                            down = focusRequesterForBand(index)
                        }
                    }
                    GameCard(
                        game,
                        color,
                        defaultOpen,
                        open,
                        clickedColor,
                        selectGame,
                        Modifier
                            .focusRequester(cardFocusRequesters[index])
                            .onFocusChanged(cardLayout)
                            .focusProperties(focusedStyle)
                    )
                }
            }
        }
    }
}
