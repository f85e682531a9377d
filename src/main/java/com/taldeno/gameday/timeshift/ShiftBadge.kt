package com.taldeno.gameday.timeshift

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.taldeno.gameday.ui.BufferBar
import com.taldeno.gameday.ui.CatchUpPill
import com.taldeno.gameday.ui.ReplayTag

/**
 * Shift indicators for a live stream:
 *
 *  * a **pill** under the stream, with an optional [BufferBar];
 *  * a **chip** built around the replay tag;
 *  * a **dim** over the player frame.
 *
 * The replay tag itself is [ReplayTag] from `com.taldeno.gameday.ui`, reused here.
 */

/**
 * The catch-up pill, with the [BufferBar] under its label row when the policy asks for it.
 * Copy, tag and whether the bar shows all come from [ShiftPolicy.pill] ([ShiftPolicy.Pill]);
 * nothing is shown when that returns null.
 */
@Composable
fun LiveShiftPill(
    shift: LiveShift,
    paused: ShiftPolicy.PauseKind?,
    proBuffer: Boolean,
    title: String,
    modifier: Modifier = Modifier,
) {
    // An inactive shift is treated as at the live edge: nothing behind and no pivot target.
    val behind = if (shift.active) shift.behindMs else 0L
    val pivotMs = if (shift.active) shift.goingTo else null
    // A null policy result means no pill at all, so nothing is composed.
    val p = ShiftPolicy.pill(paused, behind, pivotMs, shift.full, proBuffer) ?: return
    CatchUpPill(
        title = title,
        where = p.line,
        behind = "",
        goingTo = p.goingTo,
        hint = p.hint ?: "",
        modifier = modifier,
        tag = p.tag,
        bar = if (p.bar && shift.active) BufferBar(shift.oldestMs, behind, shift.gapsMs, pivotMs) else null,
    )
}

/** The replay tag from [ShiftPolicy.chip], after an optional leading item; nothing when the policy returns null. */
@Composable
fun LiveShiftChip(shift: LiveShift, paused: ShiftPolicy.PauseKind?, modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null) {
    // Same inactive-means-live rule as the pill; a null tag hides the whole row, leading item
    // included.
    val t = ShiftPolicy.chip(paused, if (shift.active) shift.behindMs else 0L) ?: return
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The gap is added only when a leading item exists, so a lone tag has no stray spacing.
        leading?.let { it(); Spacer(Modifier.width(8.dp)) }
        ReplayTag(tag = t)
    }
}

/** Whether [LiveShiftPill] would show anything for this shift state. */
fun LiveShift.hasPill(paused: ShiftPolicy.PauseKind?, proLine: Boolean): Boolean =
    ShiftPolicy.pill(paused, if (active) behindMs else 0L, if (active) goingTo else null, full, proLine) != null

/** Dims the player frame while [visible], fading in and out. */
@Composable
fun DimOverFrame(visible: Boolean) {
    val alpha by animateFloatAsState(if (visible) 0.4f else 0f, tween(400), label = "dim")
    // The box stays composed until the fade-out reaches 0, so hiding animates instead of cutting.
    if (alpha > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = alpha)))
}
