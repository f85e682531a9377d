/*
 * Picks an icon kind for each settings category and draws that icon as vector strokes on a square
 * Compose canvas. SettingsCategory.icon supplies the SettingsIcon, and SettingsIconMark turns it
 * into drawing calls whose coordinates are fractions of the canvas side, so one set of numbers
 * serves every size. All outlines share a single stroke width taken from that side, and the knob
 * helper fills the slider knobs.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import com.taldeno.gameday.settings.SettingsCategory

/**
 * Because this when is an expression with no else branch, it must cover every category, so a new
 * category needs an icon here before the code compiles.
 */
fun SettingsCategory.icon(): SettingsIcon = when (this) {
    SettingsCategory.GENERAL -> SettingsIcon.SLIDERS
    SettingsCategory.SPORTS -> SettingsIcon.BALL
    SettingsCategory.LIVE_TV -> SettingsIcon.TV
    SettingsCategory.MOVIES_SHOWS -> SettingsIcon.PLAY_BOX
    SettingsCategory.SUBTITLES -> SettingsIcon.CAPTIONS
    SettingsCategory.PHONE -> SettingsIcon.PHONE
    SettingsCategory.ACCOUNT -> SettingsIcon.PERSON
    SettingsCategory.HELP -> SettingsIcon.HELP
}

/**
 * The color defaults to the ambient content color, so the icon takes the tint of the text around
 * it unless a color is passed.
 */
@Composable
internal fun SettingsIconMark(
    icon: SettingsIcon,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    color: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        // The shorter side sets the scale, so a non-square modifier still gives square
        // proportions, anchored at the top-left.
        val side = this.size.minDimension
        // The stroke scales with the icon but has a floor: at 16dp and density 2, side is 32px and
        // 32/11 is about 2.9px, just above the 2.8px floor; at 10dp and density 2, 20/11 is about
        // 1.8px, so the floor of 2.8px wins.
        val stroke = (side / 11f).coerceAtLeast(1.4.dp.toPx())
        val plain = Stroke(width = stroke, cap = StrokeCap.Round)

        // Helpers in unit coordinates
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            color,
            Offset(side * x1, side * y1),
            Offset(side * x2, side * y2),
            stroke,
            StrokeCap.Round
        )

        // All five arguments are fractions of side; the single corner radius rounds x and y
        // equally.
        fun box(x: Float, y: Float, w: Float, h: Float, r: Float) = drawRoundRect(
            color,
            Offset(side * x, side * y),
            Size(side * w, side * h),
            CornerRadius(side * r),
            style = plain
        )

        when (icon) {
            // Each pair is a track's y and its knob's x; tracks span 0.1 to 0.9 of the width.
            SettingsIcon.SLIDERS -> listOf(0.24f to 0.66f, 0.5f to 0.34f, 0.76f to 0.58f)
                .forEach { (track, position) ->
                    line(0.1f, track, 0.9f, track)
                    knob(color, Offset(side * position, side * track), side * 0.10f, stroke)
                }
            // The cross lines end at 0.08 and 0.92, which is the centre plus or minus the 0.42
            // radius, so they stop on the circle.
            SettingsIcon.BALL -> {
                drawCircle(color, side * 0.42f, Offset(side / 2f, side / 2f), style = plain)
                line(0.08f, 0.5f, 0.92f, 0.5f)
                line(0.5f, 0.08f, 0.5f, 0.92f)
                // Angles are in degrees, clockwise from the +x axis. This arc covers -60 to 60,
                // the right edge of an oval whose right side lands near x 0.65, so it draws a seam
                // right of centre.
                drawArc(
                    color, -60f, 120f, false,
                    topLeft = Offset(side / 2f - side * 0.42f * 1.55f, side / 2f - side * 0.42f * 0.95f),
                    size = Size(side * 0.42f * 1.9f, side * 0.42f * 1.9f), style = plain
                )
                // This arc covers 120 to 240, the left edge of an oval starting near x 0.35,
                // mirroring the first seam.
                drawArc(
                    color, 120f, 120f, false,
                    topLeft = Offset(side / 2f - side * 0.42f * 0.35f, side / 2f - side * 0.42f * 0.95f),
                    size = Size(side * 0.42f * 1.9f, side * 0.42f * 1.9f), style = plain
                )
            }
            SettingsIcon.TV -> {
                // The two lines meet at y 0.26, just above the box top at 0.28, forming an
                // antenna.
                box(0.08f, 0.28f, 0.84f, 0.60f, 0.10f)
                line(0.34f, 0.08f, 0.5f, 0.26f)
                line(0.66f, 0.08f, 0.5f, 0.26f)
            }
            SettingsIcon.PLAY_BOX -> {
                box(0.08f, 0.18f, 0.84f, 0.64f, 0.12f)
                // drawPath with no style fills, so the play triangle is solid.
                drawPath(
                    Path().apply {
                        moveTo(side * 0.42f, side * 0.36f)
                        lineTo(side * 0.64f, side * 0.50f)
                        lineTo(side * 0.42f, side * 0.64f)
                        close()
                    },
                    color
                )
            }
            SettingsIcon.CAPTIONS -> {
                box(0.08f, 0.2f, 0.84f, 0.60f, 0.12f)
                line(0.24f, 0.44f, 0.44f, 0.44f)
                line(0.54f, 0.44f, 0.76f, 0.44f)
                line(0.24f, 0.6f, 0.6f, 0.6f)
            }
            SettingsIcon.PHONE -> {
                box(0.28f, 0.06f, 0.44f, 0.88f, 0.10f)
                line(0.44f, 0.80f, 0.56f, 0.80f)
            }
            SettingsIcon.PERSON -> {
                // The arc's oval runs from y 0.60 to 1.20, and the 180-to-360 sweep keeps only its
                // top half, giving shoulders from 0.60 down to 0.90.
                drawCircle(color, side * 0.17f, Offset(side * 0.5f, side * 0.32f), style = plain)
                drawArc(
                    color, 180f, 180f, false,
                    topLeft = Offset(side * 0.18f, side * 0.60f),
                    size = Size(side * 0.64f, side * 0.60f), style = plain
                )
            }
            SettingsIcon.HELP -> {
                drawCircle(color, side * 0.42f, Offset(side / 2f, side / 2f), style = plain)
                // The hook's circle has centre (0.5, 0.37) and radius 0.13; the sweep ends at 70
                // degrees, near (0.54, 0.49), close to where the stem starts at (0.5, 0.5).
                drawArc(
                    color, 200f, 230f, false,
                    topLeft = Offset(side * 0.37f, side * 0.24f),
                    size = Size(side * 0.26f, side * 0.26f), style = plain
                )
                line(0.5f, 0.5f, 0.5f, 0.58f)
                // With no style this circle is filled, so the dot's size follows the stroke width.
                drawCircle(color, stroke * 0.8f, Offset(side * 0.5f, side * 0.72f))
            }
            SettingsIcon.POSTER -> {
                box(0.06f, 0.24f, 0.88f, 0.52f, 0.10f)
                listOf(0.24f, 0.40f, 0.56f, 0.72f).forEach {
                    drawCircle(color, stroke * 0.7f, Offset(side * it, side * 0.42f))
                }
                line(0.30f, 0.60f, 0.70f, 0.60f)
            }
            SettingsIcon.KEYBOARD -> {
                box(0.06f, 0.26f, 0.88f, 0.48f, 0.08f)
                listOf(0.22f, 0.40f, 0.58f, 0.76f).forEach { x ->
                    drawCircle(color, stroke * 0.6f, Offset(side * x, side * 0.40f))
                }
                line(0.28f, 0.58f, 0.72f, 0.58f)
            }
            // Rows are 0.18 tall with 0.10 gaps: 0.14 plus 0.18 is 0.32, and the next row starts
            // at 0.42.
            SettingsIcon.SLOTS -> listOf(0.14f, 0.42f, 0.70f).forEach { y ->
                box(0.10f, y, 0.80f, 0.18f, 0.05f)
            }
            // Panels are 0.26 wide with 0.05 gaps: 0.06 plus 0.26 is 0.32, and the next panel
            // starts at 0.37.
            SettingsIcon.EPISODES -> listOf(0.06f, 0.37f, 0.68f).forEach { x ->
                box(x, 0.30f, 0.26f, 0.40f, 0.06f)
            }
            SettingsIcon.PLAY -> drawPath(
                Path().apply {
                    moveTo(side * 0.24f, side * 0.12f)
                    lineTo(side * 0.88f, side * 0.50f)
                    lineTo(side * 0.24f, side * 0.88f)
                    close()
                },
                color
            )
        }
    }
}

// Filled slider knob; radius grows by half the stroke so it covers the track line
private fun DrawScope.knob(color: Color, at: Offset, r: Float, w: Float) =
    drawCircle(color, radius = r + w / 2, center = at)
