package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.taldeno.gameday.home.HowTo
import kotlinx.coroutines.delay

/**
 * The step-by-step guide for a [HowTo], shown as a full-screen dialog: a drawn TV scene and remote
 * for each step, a step rail with progress dots, and the step's text. Back closes it from any
 * step. On the last step "Done" closes it, or, when [onTry] is set, "Try it now" closes it and
 * runs [onTry].
 */
@Composable
fun HowToGuide(howTo: HowTo, onClose: () -> Unit, onTry: (() -> Unit)? = null) {
    // Keyed on howTo so a different guide rebuilds its step list, and idx below resets to 0 with
    // it. steps must be non-empty: steps[0] is read on first composition.
    val steps = remember(howTo) { HowToGuides.steps(howTo) }
    var idx by remember(howTo) { mutableIntStateOf(0) }
    // idx only moves by one through Back and Next, and Next exists only while idx is below
    // lastIndex, so this index stays within steps.
    val step = steps[idx]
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

        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xB30E0F11)),
            contentAlignment = Alignment.Center,
        ) {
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
                    Text(
                        "HOW-TO  ·  ${howTo.title.uppercase()}",
                        color = Palette.dim,
                        fontSize = 13.sp,
                        letterSpacing = 0.20.em,
                        modifier = Modifier.weight(1f),
                    )
                    // One dot per step; the current step's dot is drawn in the text colour. With
                    // four steps the rail takes 4 × (28 + 6) = 136dp.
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
                    // idx is zero-based, so the display adds one: the third of five steps reads "3
                    // of 5".
                    Text("${idx + 1} of ${steps.size}", color = Palette.dim, fontSize = 15.sp)
                }

                Spacer(Modifier.height(18.dp))

                // weight(1f) gives this row all the height the header, footer and spacers leave
                // over, so the footer stays pinned to the bottom of the card.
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
                        Column(
                            modifier = Modifier.padding(start = 24.dp, top = 30.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            DrawnTv(scene = step.scene, modifier = Modifier.width(370.dp).height(210.dp))
                            Spacer(Modifier.height(10.dp))
                            // The 140dp inset centres this 90dp bar under the 370dp TV, since (370
                            // − 90) / 2 = 140, so it reads as the TV's stand.
                            Box(
                                Modifier.padding(start = 140.dp)
                                    .width(90.dp)
                                    .height(5.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(Color(0xFF2A2D33)),
                            )
                            Spacer(Modifier.height(14.dp))
                            // Capped at two lines so a long caption can't push into the panel's
                            // lower edge.
                            Text(step.caption, color = Palette.paper72, fontSize = 14.sp, maxLines = 2)
                        }
                        RemoteDrawing(
                            lit = step.lit,
                            held = step.hold,
                            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 18.dp)
                                .width(86.dp).height(310.dp),
                        )
                    }

                    Spacer(Modifier.width(30.dp))

                    Column(
                        modifier = Modifier.weight(1f).padding(top = 18.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "Step ${idx + 1}",
                            color = Palette.dim,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(8.dp))
                        KeyText(
                            step.title,
                            fontSize = 28.sp,
                            color = Palette.text,
                            weight = FontWeight.Bold,
                            lineHeight = 32.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Each paragraph is followed by a 10dp gap. The 4dp spacer after the loop
                        // adds to the last gap, giving 14dp above the chip.
                        step.body.forEach { paragraph ->
                            KeyText(paragraph, fontSize = 16.sp, lineHeight = 22.sp)
                            Spacer(Modifier.height(10.dp))
                        }
                        Spacer(Modifier.height(4.dp))
                        Box(
                            Modifier.border(1.dp, Palette.paper30, RoundedCornerShape(50))
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            // Limited to one line so the pill-shaped border stays a single row.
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

                Spacer(Modifier.height(16.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Back closes  ·  every guide stays in Settings › Help › How-tos",
                        color = Palette.dim,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // On the first step there is nothing to go back to, so the left button closes
                    // the guide instead; it is never primary and never takes the default focus.
                    if (idx == 0) GuideButton("Skip", primary = false, onClick = onClose)
                    else GuideButton("Back", primary = false, onClick = { idx -= 1 })
                    if (isLast) {
                        Spacer(Modifier.width(10.dp))
                        // The primary button owns the default focus: "Try it now" when there's a
                        // flow to hand into, else "Done".
                        GuideButton(
                            "Done",
                            primary = onTry == null,
                            modifier = if (onTry == null) Modifier.focusRequester(focusRequester) else Modifier,
                            onClick = onClose,
                        )
                        if (onTry != null) {
                            Spacer(Modifier.width(10.dp))
                            GuideButton(
                                "Try it now",
                                primary = true,
                                modifier = Modifier.focusRequester(focusRequester),
                                icon = Mark.PLAY,
                                onClick = {
                                    onClose()
                                    onTry()
                                },
                            )
                        }
                    } else {
                        Spacer(Modifier.width(10.dp))
                        GuideButton(
                            "Next",
                            primary = true,
                            modifier = Modifier.focusRequester(focusRequester),
                            trailing = Mark.ARROW,
                        ) { idx += 1 }
                    }
                }
            }
        }
    }

    // Re-requested on every step change, after 40ms; a failed grab (no target composed yet)
    // retries 40ms later, up to six times, instead of letting requestFocus's exception escape.
    LaunchedEffect(idx) {
        // Each try waits 40ms first, so focus lands no sooner than 40ms after a step change and
        // the last try is at about 240ms. If all six fail, nothing is thrown and focus stays where
        // the dialog put it.
        repeat(6) {
            delay(40)
            // requestFocus throws when the requester isn't attached to a composed node yet;
            // runCatching turns that into a retry, and the first success ends the effect.
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}
