/*
 * Builds the How-To screens for a TV app with Compose for TV: a grid of guide cards, a full-screen
 * step-by-step guide dialog, and the small mock screens drawn inside that dialog. HowTosScreen
 * lists HowTo values as HowToCard tiles and passes the chosen one out through onOpen. HowToGuide
 * fetches that guide's steps from HowToGuides and keeps the current step index as state, which the
 * footer buttons move. Each step's scene goes through DrawnTv into SceneContent, which builds one
 * mock layout from Pill, MockRow, MockPanel, MockGame and wall art loaded by rememberWallThumb.
 * All guide copy passes through KeyText, which turns **bold** markers and bracketed key tokens
 * into styled spans and inline remote-key glyphs. Both screens pull focus onto a button or card
 * with a short delayed retry loop after composition.
 */
package com.taldeno.gameday.ui

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.ui.HowToGuides.Scene
import com.taldeno.gameday.walls.WallKind
import kotlinx.coroutines.delay

/** Inline key tokens used in the How-To copy. */
private val KEY_TOKENS = mapOf(
    "[pp]" to RemoteKey.PLAY_PAUSE,
    "[up]" to RemoteKey.UP,
    "[down]" to RemoteKey.DOWN,
    "[left]" to RemoteKey.LEFT,
    "[right]" to RemoteKey.RIGHT,
    "[rew]" to RemoteKey.REWIND,
    "[ff]" to RemoteKey.FORWARD
)

/**
 * Renders a line of guide copy and swaps any `[key]` tokens for an actual [KeyGlyph],
 * so the instructions show the remote buttons you press instead of bracket codes.
 */
@Composable
fun KeyText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    color: Color = Palette.paper72,
    strongColor: Color = Palette.text,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // The annotated string is rebuilt only when text or strongColor changes. Font size and base
    // colour are applied by Text and the placeholders, so changing them does not touch the string.
    val annotated = remember(text, strongColor) {
        buildAnnotatedString {
            // bold is a toggle carried across the whole scan. The "**" markers are never emitted,
            // and an unmatched marker leaves the rest of the line bold.
            var bold = false
            var i = 0
            // At each index a "**" marker is checked first, then a key token, then a plain
            // character. Example: "Press **[pp]** now" gives "Press ", bold on, inline [pp], bold
            // off, " now". The token is not inside a bold span; its glyph takes strongColor either
            // way.
            while (i < text.length) {
                // **bold** spans: toggle bold formatting between the markers.
                if (text.startsWith("**", i)) {
                    bold = !bold
                    i += 2
                    continue
                }
                // No key in KEY_TOKENS is a prefix of another (for example "[rew]" and "[right]"
                // differ at their third character), so at most one token can match at a given
                // index.
                val token = KEY_TOKENS.keys.firstOrNull { text.startsWith(it, i) }
                if (token != null) {
                    // The token string serves as both the inline-content id and its alternate
                    // text. That id is what matches the entry of the same key in the inline map
                    // built below.
                    appendInlineContent(token, token)
                    i += token.length
                } else {
                    // Only plain characters receive the strong colour and SemiBold. Each one gets
                    // its own span while bold is on.
                    if (bold) withStyle(SpanStyle(color = strongColor, fontWeight = FontWeight.SemiBold)) {
                        append(text[i])
                    } else {
                        append(text[i])
                    }
                    i++
                }
            }
        }
    }

    // Only register inline content for tokens that actually occur.
    val inline = KEY_TOKENS
        .filterKeys { text.contains(it) }
        .mapValues { (_, key) ->
            val w: TextUnit = when (key) {
                // The transport keys get a wider 1.15em placeholder and the arrows 0.8em, all
                // 0.8em tall. The glyph is drawn at 72% of the font size taken as dp, so at 16.sp
                // it is 11.52.dp.
                RemoteKey.PLAY_PAUSE, RemoteKey.REWIND, RemoteKey.FORWARD -> 1.15.em
                else -> 0.8.em
            }
            InlineTextContent(
                Placeholder(w, 0.8.em, PlaceholderVerticalAlign.TextCenter)
            ) { KeyGlyph(key, (fontSize.value * 0.72f).dp, color = strongColor) }
        }

    // maxLines defaults to Int.MAX_VALUE, so the ellipsis only takes effect when a caller limits
    // the line count (Small passes 1).
    Text(
        text = annotated,
        fontSize = fontSize,
        color = color,
        fontWeight = weight,
        maxLines = maxLines,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        inlineContent = inline,
        modifier = modifier
    )
}

/**
 * The step-by-step guide for a [HowTo], shown as a full-screen dialog: a drawn TV scene and remote
 * for each step, a step rail with progress dots, and the step's text. Back closes it from any
 * step. On the last step "Done" closes it, or, when [onTry] is set, "Try it now" closes it and
 * runs [onTry].
 */
@Composable
fun HowToGuide(howTo: HowTo, onClose: () -> Unit, onTry: (() -> Unit)? = null) {
    // Steps are fetched once per howTo. steps[idx] is read straight away at index 0, so the list
    // from HowToGuides.steps must hold at least one step.
    val steps = remember(howTo) { HowToGuides.steps(howTo) }
    // Because remember is keyed on howTo, opening a different guide restarts at step 0. Back only
    // appears when idx > 0 and Next only when not on the last step, so idx stays within
    // 0..steps.lastIndex.
    var idx by remember(howTo) { mutableIntStateOf(0) }
    val step = steps[idx]
    // Decides the footer's button set: Next on every step but the last, and Done (plus an optional
    // Try it now) on the last.
    val isLast = idx == steps.lastIndex
    // Focus follows the action button every time the step changes.
    val focusRequester = remember { FocusRequester() }

    // usePlatformDefaultWidth = false so the dialog can truly fill the screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Back closes it outright, from any step.
        BackHandler(onBack = onClose)

        // Full-screen translucent scrim that the guide card sits on.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xB30E0F11)),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order matters here. The outer padding insets the card from the screen edges
            // before clip, background and border are drawn. The final padding only insets the
            // content inside the drawn card.
            Column(
                modifier = Modifier
                    .padding(horizontal = 56.dp, vertical = 32.dp)
                    .fillMaxSize()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.card)
                    .border(1.dp, Palette.hairline, RoundedCornerShape(22.dp))
                    .padding(horizontal = 32.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // head: "HOW-TO · TITLE" …  step dots  …  "n of N"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title take the free width, which pushes the step dashes
                    // and the counter to the right edge.
                    Text(
                        "HOW-TO  ·  ${howTo.title.uppercase()}",
                        color = Palette.dim,
                        fontSize = 13.sp,
                        letterSpacing = 0.20.em,
                        modifier = Modifier.weight(1f),
                    )
                    // One 28dp dash per step, with the current one in Palette.text. For step 2 of
                    // 4, the second of four dashes is lit.
                    steps.indices.forEach { i ->
                        Box(
                            Modifier.padding(start = 6.dp)
                                .width(28.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(if (i == idx) Palette.text else Palette.paper30),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // idx is zero-based, so it is shown plus one: idx 0 of 3 steps reads "1 of 3".
                    Text("${idx + 1} of ${steps.size}", color = Palette.dim, fontSize = 15.sp)
                }

                Spacer(Modifier.height(18.dp))

                // weight(1f) gives the stage and text row all the height left after the header and
                // footer, which keeps the footer at the bottom of the card.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The stage panel has a fixed width. The TV + caption sit inside the panel's
                    // left; the remote is anchored to the panel's right edge and vertically
                    // centred against the whole panel.
                    Box(
                        modifier = Modifier.width(520.dp).fillMaxHeight()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Palette.bg.copy(alpha = 0.50f))
                            .border(1.dp, Palette.hairline, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Holds the TV, its stand and the caption. It is aligned to the panel's
                        // top-left, with 24dp start and 30dp top insets.
                        Column(
                            modifier = Modifier.padding(start = 24.dp, top = 30.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The scene is redrawn whenever the step changes, because it reads
                            // step.scene from the current index.
                            DrawnTv(scene = step.scene, modifier = Modifier.width(370.dp).height(210.dp))
                            Spacer(Modifier.height(10.dp))
                            // The stand bar is 90dp wide and starts 140dp in, so its centre at
                            // 185dp lines up with the centre of the 370dp TV.
                            Box(
                                Modifier.padding(start = 140.dp)
                                    .width(90.dp)
                                    .height(5.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(Color(0xFF2A2D33)),
                            )
                            Spacer(Modifier.height(14.dp))
                            // The caption is limited to two lines so it cannot push past the
                            // panel's fixed height.
                            Text(step.caption, color = Palette.paper72, fontSize = 14.sp, maxLines = 2)
                        }
                        // The remote shows the step's lit and hold keys. The TV column ends at 24
                        // + 370 = 394dp, and the remote starts at 520 − 18 − 86 = 416dp, so the
                        // two never overlap inside the 520dp panel.
                        RemoteDrawing(
                            lit = step.lit,
                            hold = step.hold,
                            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 18.dp)
                                .width(86.dp).height(310.dp),
                        )
                    }

                    // Fixed gap between the stage panel and the text column.
                    Spacer(Modifier.width(30.dp))

                    // The text column takes all the width left after the 520dp panel and the 30dp
                    // gap.
                    Column(
                        modifier = Modifier.weight(1f).padding(top = 18.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A zero-based idx is shown one-based here as well.
                        Text(
                            "Step ${idx + 1}",
                            color = Palette.dim,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The title goes through KeyText, so key tokens and **bold** work in
                        // titles too.
                        KeyText(
                            step.title,
                            fontSize = 28.sp,
                            color = Palette.text,
                            weight = FontWeight.Bold,
                            lineHeight = 32.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Every paragraph is followed by a 10dp gap, the last one included, and
                        // 4dp more is then added before the chip.
                        step.body.forEach { paragraph ->
                            KeyText(paragraph, fontSize = 16.sp, lineHeight = 22.sp)
                            Spacer(Modifier.height(10.dp))
                        }
                        Spacer(Modifier.height(4.dp))
                        // A 50-percent corner radius makes the outline a pill at any height. The
                        // chip is one line and ends with an ellipsis if too long.
                        Box(
                            Modifier.border(1.dp, Palette.paper30, RoundedCornerShape(50))
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            KeyText(
                                step.chip,
                                fontSize = 14.sp,
                                color = Palette.text,
                                weight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // Separates the body row from the footer.
                Spacer(Modifier.height(16.dp))

                // Footer row: a hint on the left, then the buttons, which change with the step
                // position.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) pushes the buttons to the right end of the footer.
                    Text(
                        "Back closes  ·  every guide stays in Settings › Help › How-tos",
                        color = Palette.dim,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // On the first step the left button closes the guide ("Skip"). On later steps
                    // it steps back one. The Back key still closes from any step.
                    if (idx == 0) GuideButton("Skip", selected = false, onClick = onClose)
                    else GuideButton("Back", selected = false, onClick = { idx -= 1 })
                    // The last step swaps Next for Done, plus Try it now when onTry is given.
                    if (isLast) {
                        // Gap between the left button and the primary button set.
                        Spacer(Modifier.width(10.dp))
                        // The primary button owns the default focus: "Try it now" when there's a
                        // flow to hand into, else "Done".
                        GuideButton(
                            "Done",
                            selected = onTry == null,
                            modifier = if (onTry == null) Modifier.focusRequester(focusRequester) else Modifier,
                            onClick = onClose,
                        )
                        // Try it now exists only when a follow-up action was passed in.
                        if (onTry != null) {
                            // Gap between Done and Try it now.
                            Spacer(Modifier.width(10.dp))
                            // onClose runs before onTry, so closing the guide is requested before
                            // the handed-in action starts.
                            GuideButton(
                                "Try it now",
                                selected = true,
                                modifier = Modifier.focusRequester(focusRequester),
                                mark = Mark.PLAY,
                                onClick = {
                                    onClose()
                                    onTry()
                                },
                            )
                        }
                    } else {
                        // Gap before the Next button.
                        Spacer(Modifier.width(10.dp))
                        // The trailing lambda is onClick and moves forward one step. The button is
                        // never shown on the last step, so idx cannot pass lastIndex.
                        GuideButton(
                            "Next",
                            selected = true,
                            modifier = Modifier.focusRequester(focusRequester),
                            altMark = Mark.ARROW,
                        ) { idx += 1 }
                    }
                }
            }
        }
    }

    // Re-requested on every step change, after 40ms; a failed grab (no target composed yet)
    // retries 40ms later, up to six times, instead of letting requestFocus's exception escape.
    LaunchedEffect(idx) {
        // On any step exactly one button carries focusRequester: Next before the last step, then
        // Try it now if onTry is set, else Done. At worst this waits 6 × 40ms = 240ms and then
        // gives up silently.
        repeat(6) {
            delay(40)
            // runCatching turns a requestFocus exception into a failure so the loop keeps going.
            // The first success ends the effect.
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}

private fun guideStepValue(state: MutableIntState): Int = state.intValue

@Composable
private fun GuideButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    mark: Mark? = null,
    altMark: Mark? = null,
    onClick: () -> Unit,
) {
    // A TV-material clickable Surface. Colours, border and the 1.05 scale follow focus only;
    // selected does not change them and is only passed on to the content.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            // Idle is a transparent pill with a thin outline; the focused state flips to a solid pill.
            containerColor = Color.Transparent,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, Palette.paper30), shape = RoundedCornerShape(50)),
            focusedBorder = Border(BorderStroke(1.dp, Palette.text), shape = RoundedCornerShape(50)),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        modifier = modifier,
    ) {
        // selected only changes the label's font weight inside the content.
        GuideButtonContent(text, selected, mark, altMark)
    }
}

/**
 * Draws [scene] inside a rounded-rect "TV" frame: a dark bezel with an outline, and the scene
 * clipped and padded inside it.
 */

@Composable
private fun DrawnTv(
    scene: HowToGuides.Scene,
    modifier: Modifier,
) {
    // The outer 12dp corner pairs with a 7dp inner screen corner below, so the 6dp bezel looks
    // even around the curve.
    val shape = RoundedCornerShape(12.dp)
    // The padding is applied after the background and border, so the 6dp inset becomes the visible
    // bezel around the screen.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF1C1E22)) // bezel
            .border(width = 2.dp, color = Color(0xFF2A2D33), shape = shape)
            .padding(6.dp),
    ) {
        // The screen area fills the space inside the bezel, clipped so scene content cannot spill
        // onto it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(7.dp))
                .background(Palette.bg),
        ) {
            // The drawn content depends only on the scene value passed in.
            SceneContent(scene)
        }
    }
}

/** Wall thumbnail for [kind], faded out by [fade] (0 → fully visible, 1 → invisible). */

@Composable
private fun Picture(fade: Float = 0f, kind: WallKind = WallKind.COURT) {
    // art is null until the thumbnail has loaded.
    val art = rememberWallThumb(kind)
    // Nothing is drawn while art is null, so the scene shows its bare background until then. Alpha
    // is 1 − fade, so fade 0.35 gives 0.65.
    if (art != null) Image(art, null, Modifier.fillMaxSize().alpha(1f - fade), contentScale = ContentScale.Crop)
}

/**
 * Passes its arguments to KeyText by position: size becomes fontSize, strongColor is fixed to
 * Palette.text, and maxLines is 1, so every Small is a single line that can hold key tokens.
 */
@Composable
private fun Small(
    text: String,
    size: TextUnit = 8.sp,
    color: Color = Palette.text,
    weight: FontWeight = FontWeight.Medium,
    modifier: Modifier = Modifier,
) = KeyText(text, modifier, size, color, Palette.text, weight, 1)

// Small composables for pills, mock rows and mock panels in the how-to guide.
@Composable
private fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    showMark: Boolean = false,
) {
    // The mark, when shown, sits 4dp before the 7sp SemiBold label.
    Row(
        modifier = modifier
            .smoke(shadow = false)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showMark) {
            // A 5dp success mark, drawn only when showMark is set.
            NoticeMark(NoticeKind.Success, dim = 5.dp)
            Spacer(Modifier.width(4.dp))
        }
        // Pill text uses a fixed 7sp SemiBold size whatever the caller's layout.
        Small(
            text = text,
            size = 7.sp,
            weight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun MockRow(
    text: String,
    highlighted: Boolean = false,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(4.dp)
    // highlighted swaps the colours: the row is filled with the text colour and its text is drawn
    // in the background colour.
    val bg = if (highlighted) Palette.text else Palette.card
    val contentColor = if (highlighted) Palette.bg else Palette.text
    // The subtitle uses the same inverted colour when highlighted, so it stays readable on the
    // filled row.
    val mutedColor = if (highlighted) Palette.bg else Palette.dim

    // Always fills the width it is given, so rows in a panel line up.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the free width and pushes any subtitle to the row's end.
        Small(
            text = text,
            size = 8.sp,
            color = contentColor,
            weight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // No subtitle means the label alone fills the row.
        if (subtitle != null) {
            Small(
                text = subtitle,
                size = 7.sp,
                color = mutedColor,
            )
        }
    }
}

@Composable
private fun MockPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Children are stacked with 4dp gaps on the smoke-coloured rounded panel.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.smoke)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The caller's content goes straight into the column, so the 4dp spacing applies to it.
        content()
    }
}

/** A mock game card with a sport label, the period and two scores; scores show as dashes when [dashScores] is set. */
@Composable private fun MockGame(active: Boolean, dashScores: Boolean = false, modifier: Modifier = Modifier) {
    // Fixed at 118dp wide. An active card gets a 2dp ring in the text colour, and an inactive one
    // a 0dp transparent border.
    Column(
        modifier
            .width(118.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.card)
            .border(if (active) 2.dp else 0.dp, if (active) Palette.text else Color.Transparent, RoundedCornerShape(6.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row {
            // The sport label takes the free width, so the period sits at the right.
            Small("BASKETBALL", 7.sp, Palette.accent, FontWeight.W700, Modifier.weight(1f))
            Small("Q3", 7.sp)
        }
        Row {
            Small("Home side", 9.sp, modifier = Modifier.weight(1f))
            // The en dash replaces both scores when dashScores is set.
            Small(if (dashScores) "–" else "61", 9.sp, weight = FontWeight.W700)
        }
        Row {
            Small("Away side", 9.sp, modifier = Modifier.weight(1f))
            // The away score follows the same dash rule as the home score.
            Small(if (dashScores) "–" else "58", 9.sp, weight = FontWeight.W700)
        }
    }
}

/** A mock QR code: a text-coloured tile with three corner finder blocks and fixed filler cells. */
@Composable private fun MockCode(size: Dp) {
    // Padding comes after the background, so the grid is drawn inside a 4dp text-coloured margin.
    Canvas(Modifier.size(size).clip(RoundedCornerShape(4.dp)).background(Palette.text).padding(4.dp)) {
        // n is the grid's side in cells. With a 96dp tile, the canvas is 88dp wide, so each of the
        // 13 cells is about 6.8dp.
        val n = 13
        val cell = this.size.width / n
        fun dark(x: Int, y: Int): Boolean {
            // 3×3 solid blocks sit at the top-left, top-right and bottom-left corners only. The
            // bottom-right corner follows the filler rule.
            val corner = (x < 3 && y < 3) || (x >= n - 3 && y < 3) || (x < 3 && y >= n - 3)
            // Filler cells are dark when (7x + 3y + xy) mod 5 is 0. Example: x=5, y=0 gives 35, so
            // the cell is dark; x=3, y=0 gives 21, so it stays light. The pattern is the same on
            // every draw.
            return if (corner) true else (x * 7 + y * 3 + x * y) % 5 == 0
        }
        // Visits every cell row by row and paints only the dark ones.
        for (y in 0 until n) for (x in 0 until n) {
            if (dark(x, y)) {
                // Dark cells are painted in the background colour over the text-coloured tile.
                drawRect(Palette.bg, topLeft = androidx.compose.ui.geometry.Offset(x * cell, y * cell),
                    size = androidx.compose.ui.geometry.Size(cell, cell))
            }
        }
    }
}

// Draws the mock screen shown for one guide scene.
@Composable
private fun SceneContent(scene: Scene) {
    // Picks one mock layout per scene. Several scenes share a branch and differ only in highlights
    // or small content.
    when (scene) {
        // A player running full screen with the bar visible
        Scene.PAUSED, Scene.SEEK, Scene.LIVE -> Box(Modifier.fillMaxSize()) {
            // Only PAUSED dims the picture, to 65% opacity. SEEK and LIVE show it at full
            // strength.
            Picture(if (scene == Scene.PAUSED) 0.35f else 0f)
            // The label depends on the scene, and the success mark appears only for LIVE.
            Pill(
        when (scene) {
            Scene.PAUSED -> "PAUSED"
            Scene.SEEK -> "-0:30"
            else -> "LIVE"
        }, Modifier.padding(8.dp), showMark = scene == Scene.LIVE
            )
            // The progress bar and hint are anchored to the bottom of the screen.
            Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
            ) {
                // The fill fraction per scene: 82% paused, 70% while seeking, and full for live.
                val progress = when (scene) {
            Scene.PAUSED -> .82f
            Scene.SEEK -> .70f
            else -> 1f
                }
                // A grey track with a text-coloured fill sized by fillMaxWidth(progress).
                Box(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                .background(Palette.paper30)
                ) { Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Palette.text)) }
                // Gap between the bar and the hint line.
                Spacer(Modifier.height(5.dp))
                // The hint text holds key tokens, which Small renders as remote glyphs through
                // KeyText.
                Small(
            when (scene) {
                Scene.PAUSED -> "[pp] carries on from here"
                Scene.SEEK -> "[left] [right] 10 s  ·  [rew] [ff] 1 min"
                else -> "Back to live"
            }, size = 7.sp, color = Palette.paper72
                )
            }
        }
        // A live picture with the LIVE pill at top-left and a hint pill at top-right.
        Scene.HOLD_PP -> Box(Modifier.fillMaxSize()) {
            Picture()
            Pill("LIVE", Modifier.padding(8.dp), showMark = true)
            // The pill's [pp] token is drawn as the play/pause glyph.
            Pill("Your team leads by 3  ·  hold [pp] to hop", Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        // A full picture with the hopper strip at the bottom.
        Scene.STRIP -> Box(Modifier.fillMaxSize()) {
            Picture()
            // The header pill sits centred above a row of four cards.
            Column(Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
                Pill(
            "Channel Hopper   [left] [right] choose · OK watch · Back close",
            Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(4.dp))
                // The cards sit on a smoke-coloured rounded strip with 4dp gaps.
                Row(
            Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.smoke).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
                ) {
                    // The first card gets a faint fill and an accent underline. The second gets a
                    // 1.5dp text-coloured border. The rest are plain.
                    listOf(
                Triple("Tennis", "Live match", "Set 2"),
                Triple("Basketball", "Home 61 · Away 58", "Q3"),
                Triple("Ch 2", "News 24", "The evening news"),
                Triple("Football", "Live game", "2nd half")
                    ).forEachIndexed { i, (top, mid, low) ->
                Column(
                    Modifier.width(80.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (i == 0) Palette.paper08 else Color.Transparent)
                        .border(
                            if (i == 1) 1.5.dp else 0.dp,
                            if (i == 1) Palette.text else Color.Transparent,
                            RoundedCornerShape(4.dp)
                        )
                        .padding(5.dp)
                ) {
                    // Top and bottom lines are 6sp and dim, with the middle line larger and
                    // SemiBold.
                    Small(top, size = 6.sp, color = Palette.dim)
                    Small(mid, size = 7.sp, weight = FontWeight.SemiBold)
                    Small(low, size = 6.sp, color = Palette.dim)
                    // The accent underline appears only under the first card.
                    if (i == 0) Box(Modifier.padding(top = 2.dp).width(14.dp).height(2.dp).background(Palette.accent))
                }
                    }
                }
            }
        }
        // A game with its options panel
        Scene.MENU, Scene.KICKOFF -> Row(
            Modifier.fillMaxSize().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // KICKOFF blanks the scores and highlights "Watch from kick-off". MENU keeps the
            // scores and highlights "Add to Channel Hopper".
            MockGame(active = true, dashScores = scene == Scene.KICKOFF)
            // A fixed 170dp panel next to the 118dp game card.
            MockPanel(Modifier.width(170.dp)) {
                Small("Home side v Away side", size = 7.sp, color = Palette.dim)
                MockRow("Watch from kick-off", highlighted = scene == Scene.KICKOFF)
                MockRow("Follow Home side")
                MockRow("Add to Channel Hopper", highlighted = scene == Scene.MENU)
            }
        }
        // The QR
        Scene.CODE -> Row(
            Modifier.fillMaxSize().padding(22.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The mock code tile is 96dp square.
            MockCode(96.dp)
            // Instruction text stacked beside the code.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Small("Phone Buddy", size = 11.sp, weight = FontWeight.Bold)
                Small("Scan with your camera, or go to", size = 8.sp, color = Palette.dim)
                Small("the address under the code", size = 8.sp, color = Palette.dim)
            }
        }
        // Using the paired phone
        Scene.PAIRED, Scene.KEYBOARD -> Row(
            Modifier.fillMaxSize().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes the width left beside the phone picture.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // PAIRED shows a connected pill and two text lines. KEYBOARD shows a mock search
                // field.
                if (scene == Scene.PAIRED) {
            Pill("Phone connected", showMark = true)
            Small("Reorder, pin and hop from", size = 8.sp, color = Palette.dim)
            Small("your phone while you watch.", size = 8.sp, color = Palette.dim)
                } else {
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Palette.card)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Small("Search", size = 9.sp, weight = FontWeight.SemiBold)
                    // The thin accent bar after "Search" stands in for a text cursor.
                    Box(Modifier.padding(start = 3.dp).width(1.5.dp).height(10.dp).background(Palette.accent))
                }
            }
            Small("Type on your phone", size = 8.sp, color = Palette.dim)
                }
            }
            Spacer(Modifier.width(12.dp))
            // Reuses the PHONE how-to picture at a fixed 150×110dp.
            HowToPicture(HowTo.PHONE, Modifier.width(150.dp).height(110.dp))
        }
        // Looking at a programme panel
        Scene.PEEK, Scene.PEEK_BACK -> Box(Modifier.fillMaxSize()) {
            // Both branches keep the wall picture behind them.
            Picture()
            // PEEK overlays a programme panel on the right. PEEK_BACK shows only a pill at the
            // top-right.
            if (scene == Scene.PEEK) {
                MockPanel(Modifier.align(Alignment.CenterEnd).padding(10.dp).width(150.dp)) {
                    Small("News 24", size = 7.sp, color = Palette.dim)
                    MockRow("The evening news", highlighted = true)
                    MockRow("Tonight `` Tonight")
                    MockRow("Talkback 5pm")
                }
            } else Pill("Still on Sport 2", Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        Scene.PEEK_SWITCH -> Box(Modifier.fillMaxSize()) {
            // The SUNDAY wall art makes the picture visibly different from the COURT art used in
            // the other peek scenes.
            Picture(kind = WallKind.SUNDAY)
            Pill("News 24  ·  The evening news", Modifier.align(Alignment.TopStart).padding(8.dp))
        }
        // Multiview
        Scene.GRID, Scene.TILE -> Box(Modifier.fillMaxSize()) {
            // TILE shows the picture with a strip of four tiles, the second one marked. GRID fills
            // the screen with nine tiles.
            if (scene == Scene.TILE) {
                Picture()
                Row(
            Modifier.align(Alignment.BottomCenter).padding(8.dp)
                .clip(RoundedCornerShape(6.dp)).background(Palette.smoke).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
                ) {
                    // play is true only at index 1, so "Court 1" gets the border.
                    listOf("Centre Court", "Court 1", "Court 2", "Court 3").forEachIndexed { i, name ->
                MockTile(name, play = i == 1, modifier = Modifier.width(70.dp))
                    }
                }
            } else {
                Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Each of the three rows has weight(1f), so they split the height equally.
                    repeat(3) { r ->
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each of the three tiles in a row has weight(1f), so they split the row width
                    // equally.
                    repeat(3) { c ->
                        val names = listOf(
                    "Centre Court",
                    "Court 1",
                    "Court 2",
                    "Court 3",
                    "Court 4",
                    "Court 5",
                    "Court 6",
                    "Court 7",
                    "Court 8"
                        )
                        // The name index is r * 3 + c. The marked centre tile, r=1 and c=1, is
                        // index 4, "Court 4".
                        MockTile(names[r * 3 + c], play = r == 1 && c == 1, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                }
                    }
                }
            }
        }
        // Setting a reminder
        Scene.REMIND -> Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Heading and subheading above the list of sessions.
            Small("Pit Wall", size = 12.sp, weight = FontWeight.Bold)
            Small("Coming up", size = 8.sp, color = Palette.dim)
            // The first row is filled and its bell is on. The other rows are plain cards with the
            // bell struck through.
            listOf("Sat 24 Oct · 1:30 AM" to true, "Sun 2 Nov · 2:00 AM" to false, "Sun 9 Nov · 3:00 AM" to false).forEachIndexed { i, (time, on) ->
                Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(if (i == 0) Palette.text else Palette.card)
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
                ) {
                    Small(
            time, size = 8.sp,
            color = if (i == 0) Palette.bg else Palette.text, weight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
                    )
                    // The bell colour follows the row: the background colour on the filled first
                    // row, and dim on the rest.
                    BellMark(on, 9.dp, if (i == 0) Palette.bg else Palette.dim)
                }
            }
        }
        // Seeing your favourites
        Scene.FAVOURITES, Scene.REORDER -> Row(
            Modifier.fillMaxSize().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 150dp list column, with a 130dp panel beside it.
            Column(
        Modifier.width(150.dp), verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Small("Favourites", size = 9.sp, weight = FontWeight.Bold)
                // The highlighted index is 3 (Kids Planet) for REORDER and 2 (Movies One)
                // otherwise, which matches the panel header beside it.
                listOf("News 24", "Sport 1", "Movies One", "Kids Planet").forEachIndexed { i, name ->
                    MockRow("${i + 1}   $name", highlighted = i == if (scene == Scene.REORDER) 3 else 2)
                }
            }
            MockPanel(Modifier.width(130.dp)) {
                // REORDER shows the move options with "Move to top" highlighted. FAVOURITES shows
                // the add options.
                if (scene == Scene.REORDER) {
            Small("Number 4 of 4", size = 7.sp, color = Palette.dim)
            MockRow("Move up"); MockRow("Move down"); MockRow("Move to top", highlighted = true)
                } else {
            Small("Movies One", size = 7.sp, color = Palette.dim)
            MockRow("Add to favourites", highlighted = true)
            MockRow("Add to Channel Hopper")
                }
            }
        }
        // This scene is simply the NUMBERS how-to picture, filling the screen with 12dp padding.
        Scene.NUMBERS -> HowToPicture(HowTo.NUMBERS, Modifier.fillMaxSize().padding(12.dp))

        // A settings list with the Scores row highlighted.
        Scene.SCORES -> Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Small("Settings › Sports", size = 12.sp, weight = FontWeight.Bold)
            MockRow("Your teams", subtitle = "4 teams")
            MockRow("Scores", subtitle = "Hidden for my teams", highlighted = true)
            MockRow("Favourite F1 driver", subtitle = "None")
        }
        // Two dashed game cards side by side, with only the second one ringed.
        Scene.HIDDEN -> Row(
            Modifier.fillMaxSize().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MockGame(active = false, dashScores = true)
            MockGame(active = true, dashScores = true)
        }
        // A language list with the middle row highlighted.
        Scene.SUBS_SETTINGS -> Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Small("Languages on this TV", size = 12.sp, weight = FontWeight.Bold)
            MockRow("Spanish", subtitle = "On this TV")
            MockRow("Thai", subtitle = "Download", highlighted = true)
            MockRow("Vietnamese", subtitle = "Download")
        }
        Scene.SUBS_SHEET -> Box(Modifier.fillMaxSize()) {
            Picture(0.3f)
            MockPanel(Modifier.align(Alignment.CenterEnd).padding(10.dp).width(150.dp)) {
            }
        }
        // A heading over a row of five poster tiles.
        Scene.WATCH_IN -> Column(Modifier.fillMaxSize().padding(12.dp)) {
            Small("Watch in Thai", size = 11.sp, weight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each tile fades from its own colour down to the background colour. Only the
                // first tile gets the 1.5dp border, and every tile carries a check badge.
                listOf(0xFF8A5A2B, 0xFF2B3F5C, 0xFF3B2450, 0xFF5C2B3A, 0xFF2B5C46).forEachIndexed { i, hex ->
                    Box(
            Modifier.width(54.dp).height(80.dp).clip(RoundedCornerShape(4.dp))
                .background(Brush.verticalGradient(listOf(Color(hex), Palette.bg)))
                .border(if (i == 0) 1.5.dp else 0.dp, if (i == 0) Palette.text else Color.Transparent, RoundedCornerShape(4.dp))
                    ) {
                        // A smoke-coloured round badge holding the check mark.
                        Box(Modifier.padding(4.dp).clip(RoundedCornerShape(50)).background(Palette.smoke).padding(3.dp)) {
                            MarkIcon(Mark.CHECK, size = 6.dp, tint = Palette.accent)
                        }
                    }
                }
            }
        }
    }
}

// A small tile: a rounded, optionally bordered box holding a label aligned to the bottom start.
@Composable
private fun MockTile(label: String, play: Boolean, modifier: Modifier) {
    // The grey tile is always the same. A play tile adds a 1.5dp border in the text colour.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF3A3E46))
            .border(if (play) 1.5.dp else 0.dp,
                if (play) Palette.text else Color.Transparent, RoundedCornerShape(4.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 6sp label is aligned to the bottom-start corner inside the 4dp padding.
        Small(
            label, 6.sp,
            modifier = Modifier.align(Alignment.BottomStart))
    }
}

/** A how-to card: picture band on top, title and key line below. */
@Composable
fun HowToCard(
    howTo: HowTo,
    modifier: Modifier = Modifier,
    learned: Boolean = false,
    onClick: () -> Unit,
) {
    // The same shape is used for the card, its clip and its focus border, so all three corners
    // match.
    val shape = RoundedCornerShape(12.dp)
    val scale = 1.05f
    // A fixed 196×158dp card. Focus switches to the focused container colour, scales to 1.05 and
    // draws a 2dp focus ring.
    Card(
        onClick = onClick,
        modifier = modifier.width(196.dp).height(158.dp),
        shape = CardDefaults.shape(shape = shape),
        colors = CardDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
        ),
        scale = CardDefaults.scale(focusedScale = scale),
        border = CardDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = shape),
        ),
    ) {
        // Picture band on top, with the text block below it.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The 86dp band uses the same padding for the picture and the pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(86.dp)
                    .background(Color(0xFF15171A))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The picture fills the band inside its padding.
                HowToPicture(howTo, Modifier.fillMaxSize())
                // The pill is drawn after the picture, so it sits on top of it.
                if (learned) {
                    // The LEARNED pill in the band's top-right corner, shown only once learned.
                    Box(modifier = Modifier.align(Alignment.TopEnd)) {
                        TagPill("LEARNED", fontSize = 9.sp)
                    }
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The title is one line and ends with an ellipsis if too long.
                Text(
                    text = howTo.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // The card line goes through KeyText, so key tokens show as glyphs, limited to two
                // lines.
                KeyText(HowToGuides.cardLine(howTo), fontSize = 12.sp, maxLines = 2, lineHeight = 15.sp)
            }
        }
    }
}

/** The guides as a grid — every one reachable by scrolling, none hidden. */
@Composable
fun HowTosScreen(
    guides: List<HowTo>,
    usage: Map<UseEvent, Int>,
    onOpen: (HowTo) -> Unit,
    onBack: () -> Unit,
    dialogOpen: Boolean = false,
) {
    // Back leaves the list through onBack.
    BackHandler(onBack = onBack)

    // Remembers the last card that was focused or opened.
    var selected by remember { mutableStateOf<HowTo?>(null) }
    // Falls back to the first guide when nothing is selected yet, or when the selected guide is no
    // longer in the list. It is null only when guides is empty.
    val current = selected?.takeIf { it in guides } ?: guides.firstOrNull()
    // Focus target for the current card, pulled onto it once the list opens.
    val firstCardFocus = remember { FocusRequester() }

    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 40.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("How-tos", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Counts the guides that HowTo.learned reports as learned for the given usage map.
        val learned = guides.count { it.learned(usage) }
        Text(
                text = "$learned of ${guides.size} learned  ·  OK opens a guide",
                color = Palette.dim,
                fontSize = 14.sp,
        )
        Spacer(Modifier.height(16.dp))

        // Four fixed columns with 14dp gaps. Extra rows are reached by scrolling.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Keying by name keeps each card's identity when the list changes. Only the current
            // card carries the focus requester, and onFocusChanged keeps selected in step with
            // focus, so focus can later return to the last focused card.
            itemsIndexed(guides, key = { _, h -> h.name }) { _, guide ->
                HowToCard(
                        guide,
                        Modifier
                            .then(if (guide == current) Modifier.focusRequester(firstCardFocus) else Modifier)
                            .onFocusChanged { if (it.isFocused) selected = guide },
                        guide.learned(usage),
                ) {
                    // Records the opened guide, so focus goes back to it when the dialog closes.
                    selected = guide
                    onOpen(guide)
                }
            }
        }

    }

    // While no dialog is open, retry pulling focus onto the card a few times
    // until the grid is ready to take it.
    LaunchedEffect(dialogOpen) {
        // Keyed on dialogOpen, so closing the dialog restarts the effect and pulls focus back to
        // the current card. With an empty list no card holds the requester, and all six tries fail
        // quietly over about 300ms.
        if (dialogOpen) return@LaunchedEffect
        repeat(6) {
            delay(50)
            if (runCatching { firstCardFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}


/** A guide button's face: optional [mark] before the text and [altMark] after it; [selected] is the main action. */
@Composable
private fun GuideButtonContent(text: String, selected: Boolean, mark: Mark?, altMark: Mark?) {
    // The optional mark comes before the label and altMark after it, each separated by 7dp.
    Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (mark != null) {
            MarkIcon(mark, size = 11.dp)
            Spacer(Modifier.width(7.dp))
        }
        // selected only changes the weight: SemiBold for the main action and Medium otherwise.
        Text(text, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
        if (altMark != null) {
            Spacer(Modifier.width(7.dp))
            MarkIcon(altMark, size = 11.dp)
        }
    }
}

/** The reminder bell of a mock schedule row; struck through when [on] is false. */
@Composable
private fun BellMark(on: Boolean, size: Dp, color: Color) {
    // All sizes are fractions of s, the canvas's smaller side. At 9dp, the dome spans 0.18s to
    // 0.82s (about 1.6dp to 7.4dp).
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension
        // A 180° sweep starting at 180° draws the top half of the circle as the bell's dome.
        drawArc(color, 180f, 180f, useCenter = true, topLeft = Offset(s * 0.18f, s * 0.12f), size = Size(s * 0.64f, s * 0.64f))
        // The bell body runs from 0.44s down to 0.74s, overlapping the dome's lower edge.
        drawRect(color, Offset(s * 0.18f, s * 0.44f), Size(s * 0.64f, s * 0.3f))
        // The rim is slightly wider than the body, at 0.84s.
        drawRect(color, Offset(s * 0.08f, s * 0.72f), Size(s * 0.84f, s * 0.08f))
        // The clapper is centred at 0.9s with radius 0.1s, so it touches the bottom edge.
        drawCircle(color, s * 0.1f, Offset(s * 0.5f, s * 0.9f))
        // The off state adds a diagonal from top-left to bottom-right, 0.1s thick.
        if (!on) drawLine(color, Offset(0f, 0f), Offset(s, s), strokeWidth = s * 0.1f)
    }
}

/** The wall's background art for [kind], decoded off the main thread; null until it is ready. */
@Composable
internal fun rememberWallThumb(kind: WallKind): ImageBitmap? {
    // The resources are read from the current composition's context.
    val res = LocalContext.current.resources
    // The state starts from WallThumbs.cached(kind). The load then runs on Dispatchers.IO and
    // replaces the value. Because produceState is keyed on kind, a new kind restarts the load.
    return produceState(WallThumbs.cached(kind), kind) { value = withContext(Dispatchers.IO, wallThumbLoad(res, kind)) }.value
}
