package com.taldeno.gameday.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

// Yagi antenna loading animations. Every shape is drawn on a shared 48-unit square,
// centred and scaled to whatever size the composable is given.

private const val BRAND_MS = 700L    // hold the wordmark this long even on a fast boot
/**
 * One full turn in radians, used to turn t in [0,1) into a phase.
 */
private const val TAU = (2.0 * PI).toFloat()

/** True while [AppOpenOverlay] is up. See [blockKeysDuringAppOpen]. */
private val appOpenShowing = mutableStateOf(false)

/** Claim key events while [appOpenShowing], allowing only Back through. */
fun Modifier.blockKeysDuringAppOpen(): Modifier = onPreviewKeyEvent {
    // Returning true consumes the event before children see it; Back returns false and passes
    // through even while the overlay is up.
    appOpenShowing.value && it.key != Key.Back
}

// The antenna: two booms rotated about the hinge by sL / sR with an accent head at
// each tip, plus the stem, the hub and the base.
private fun DrawScope.antenna(
    sL: Float, sR: Float, headAlpha: Float, headScale: Float, lock: Float,
) {
    // One unit is 1/48 of the shorter side; ox and oy centre the square, e.g. a 200x100 canvas
    // gives u ≈ 2.08, ox = 50, oy = 0.
    val u = size.minDimension / 48f
    val ox = (size.width - 48f * u) / 2f
    val oy = (size.height - 48f * u) / 2f
    fun p(x: Float, y: Float) = Offset(ox + x * u, oy + y * u)
    val hinge = p(24f, 27f)
    val beam = 4.8f * u
    // The head radius scales with headScale; the lock halo below is drawn at 1.9 times this with
    // alpha lock * 0.22, so it is invisible at lock 0.
    val tipR = 4.3f * u * headScale

    // rotate takes degrees about the hinge, so sL and sR tilt each boom around the shared hub.
    withTransform({ rotate(sL, hinge) }) {
        val tip = p(12.5f, 10f)
        drawLine(Palette.text, hinge, tip, beam, StrokeCap.Round)
        if (lock > 0f) drawCircle(Palette.accent, tipR * 1.9f, tip, lock * 0.22f)
        drawCircle(Palette.accent, tipR, tip, headAlpha)
    }
    withTransform({ rotate(sR, hinge) }) {
        val tip = p(35.5f, 10f)
        drawLine(Palette.text, hinge, tip, beam, StrokeCap.Round)
        if (lock > 0f) drawCircle(Palette.accent, tipR * 1.9f, tip, lock * 0.22f)
        drawCircle(Palette.accent, tipR, tip, headAlpha)
    }
    drawLine(Palette.text, hinge, p(24f, 36f), beam, StrokeCap.Round)
    drawCircle(Palette.text, 2.4f * u, hinge)
    // the base, a filled half-disc under the stem
    drawArc(
        Palette.text, 180f, 180f, useCenter = true,
        topLeft = p(14.5f, 33.5f), size = Size(19f * u, 19f * u),
    )
}

// The seek motion: per-boom sway angles and the head flicker, all periodic over t in [0,1).
private fun swayL(t: Float): Float = 11f * sin(12.566371f * t) + 4f * sin(31.415928f * t)
/**
 * Two and three cycles per t; the 0.3 phase shift keeps the right boom out of step with the left.
 */
private fun swayR(t: Float): Float = 10f * sin((2f * t + 0.3f) * TAU) - 4f * sin(18.849556f * t)
/**
 * Both factors lie in [0,1], so the result stays in [0.45, 1]; 7 and 3 cycles per t keep it
 * periodic.
 */
private fun flicker(t: Float): Float =
    0.45f + 0.55f * (0.5f + 0.5f * sin(43.9823f * t)) * (0.5f + 0.5f * sin(18.849556f * t + 1f))

/** Normalized t in [0,1) over [period] ms. */
@Composable
private fun loop(period: Int): State<Float> =
    rememberInfiniteTransition(label = "yagi").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(period, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )

/** The "Finding signal" loader — an unlocked antenna seek over a small label. */
@Composable
fun FindingSignal(text: String, modifier: Modifier = Modifier, size: Dp = 96.dp) {
    // Reading t.value only inside the draw lambda keeps the per-frame change in the draw phase,
    // without recomposing.
    val t = loop(2400)
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(Modifier.size(size)) {
                val s = t.value
                antenna(swayL(s), swayR(s), flicker(s), headScale = 1f, lock = 0f)
            }
            Spacer(Modifier.height(18.dp))
            Text(text, color = Palette.dim, fontSize = 17.sp)
        }
    }
}

/** The "Tuning in" loader — the antenna held still while rings spread from each tip
 *  and the heads pulse. */
@Composable
fun TuningIn(text: String, modifier: Modifier = Modifier, size: Dp = 88.dp) {
    val t = loop(1800)
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A single drawWithCache; t is read in onDrawBehind, so each frame only redraws.
            Spacer(
                Modifier.size(size).drawWithCache {
                    // Same 48-unit mapping as antenna(); it is recomputed only when the cached
                    // size changes, not per frame.
                    val u = this.size.minDimension / 48f
                    val ox = (this.size.width - 48f * u) / 2f
                    val oy = (this.size.height - 48f * u) / 2f
                    fun p(x: Float, y: Float) = Offset(ox + x * u, oy + y * u)
                    val stroke = Stroke(width = 1.4f * u)
                    val tipL = p(12.5f, 10f)
                    val tipR = p(35.5f, 10f)
                    onDrawBehind {
                        val s = t.value
                        // two rings off each tip, half a cycle apart, growing as they fade
                        for (k in 0 until 2) {
                            // Offsetting by half a cycle keeps one ring young while the other is
                            // old; at s = 0.7, ages are 0.7 and 0.2.
                            val age = (s + k * 0.5f) % 1f
                            // Radius grows from the head radius (age 0) to 3.6 times it as age
                            // nears 1, while alpha falls from 0.9 toward 0.
                            val r = 4.3f * u * (1f + 2.6f * age)
                            val a = (1f - age) * 0.9f
                            drawCircle(Palette.accent, r, tipL, a, stroke)
                            drawCircle(Palette.accent, r, tipR, a, stroke)
                        }
                        // booms still, heads pulsing
                        antenna(0f, 0f, 0.85f + 0.15f * sin(s * TAU), headScale = 1f, lock = 0f)
                    }
                },
            )
            Spacer(Modifier.height(16.dp))
            Text(text, color = Palette.dim, fontSize = 17.sp)
        }
    }
}

/** The cold-open overlay: the antenna seeks in, locks on once [isReady] is true and at
 *  least [BRAND_MS] have passed, then the whole overlay fades out. */
@Composable
fun AppOpenOverlay(isReady: Boolean, modifier: Modifier = Modifier) {
    // Once the boot has played, don't re-cover and re-animate.
    val shown = remember { mutableStateOf(!AppOpen.done) }
    // AppOpen.done is read once via remember, so an overlay recreated after the boot finishes
    // renders nothing.
    if (!shown.value) return

    // Read isReady through an updated state so the one-shot effect sees its latest value.
    val ready by rememberUpdatedState(isReady)

    val amp = remember { Animatable(0f) }     // seek amplitude, ramps in at the start
    val lock = remember { Animatable(0f) }    // 0 free-seek → 1 locked
    val fade = remember { Animatable(1f) }    // whole-overlay opacity, drops to 0 to reveal
    // Seek angles use the same period and sway functions as FindingSignal, so both loaders move
    // alike.
    val t = loop(2400)                        // shared seek phase — same functions as the drawer
    // Runs once per composition of the overlay; the finally clears the key block and marks the
    // boot done even if the effect is cancelled, so keys are never left blocked after the overlay
    // leaves.
    LaunchedEffect(Unit) {
        appOpenShowing.value = true
        try {
            // ramp the seek in, and wait for both the minimum hold and isReady
            coroutineScope {
                launch { amp.animateTo(1f, tween(250, easing = FastOutSlowInEasing)) }
                launch { delay(BRAND_MS) }
                // Suspends until ready turns true; coroutineScope returns only after this and both
                // launched children finish, so lock starts at max(250 ms, BRAND_MS, time to
                // ready).
                snapshotFlow { ready }.first { it }
            }
            // lock on, then fade the overlay out
            lock.animateTo(1f, tween(120))
            fade.animateTo(0f, tween(200))
            // Set only after the fade reaches 0, so the overlay is dropped from composition once
            // it is already invisible.
            shown.value = false
        } finally {
            AppOpen.done = true
            appOpenShowing.value = false
        }
    }
    Box(
        modifier
            .fillMaxSize()
            .graphicsLayer { alpha = fade.value }
            .background(Palette.bg),
        contentAlignment = Alignment.Center,
    ) {
        // The sway scales with amp and dies out as lock rises; headAlpha goes from the
        // flicker to 1.
        Canvas(Modifier.size(112.dp)) {
            val phase = t.value
            // One factor drives both ramps: 0 while amp is 0 or lock is 1, so sway is 0 and
            // headAlpha is exactly 1 when locked.
            val s = (1f - lock.value) * amp.value
            antenna(
                sL = swayL(phase) * s,
                sR = swayR(phase) * s,
                headAlpha = 1f - (1f - flicker(phase)) * s,
                headScale = 1f,
                lock = lock.value,
            )
        }
        // The wordmark, set below the antenna.
        Image(
            painterResource(R.drawable.yagi_wordmark),
            contentDescription = "Yagi TV",
            modifier = Modifier.height(40.dp).offset(y = 98.dp),
        )
    }
}
