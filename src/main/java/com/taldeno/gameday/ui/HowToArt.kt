/*
 * Renders the app's instructional pictures with Compose Canvas. There is one illustration per
 * HowTo value, a full remote with highlighted keys and hold rings, and small key glyphs.
 * HowToPicture and RemoteDrawing fit a fixed design grid into the available canvas and centre it
 * through translateCentered. Each then hands a Sketch, built with the grid width and a text
 * measurer, to the picture or remote extension, which draws in grid coordinates. KeyGlyph works on
 * its own and places shapes as fractions of its own square.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import com.taldeno.gameday.home.HowTo

// ============================ How-To drawings ============================

// Fixed inks for the drawings, plus the palette colours used for text and accents.
private val shellColor = Color(0xFF2A2D33)       // body panels / device casing
private val keyColor = Color(0xFF3A3E46)         // buttons and tiles
private val trimColor = Color(0xFF4A4F58)        // highlighted tiles / trim
private val textColor = Palette.text
private val dimColor = Palette.dim
private val accentColor = Palette.accent
private val backgroundColor = Palette.bg

/**
 * Draws the illustration for a how-to card on a 320 x 170 design grid, scaled to fit and centered.
 */
@Composable
fun HowToPicture(kind: HowTo, modifier: Modifier = Modifier) {
    // The measurer is remembered across recompositions and handed to every Sketch so its text
    // calls can lay out labels.
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        val s = 320f
        // Width is capped so the 320:170 aspect fits the height; for a 640 x 200 canvas, w =
        // min(640, 200 * 320 / 170 ≈ 376.5) ≈ 376.5 and h = 200.
        val w = size.width.coerceAtMost(size.height * s / 170f)
        val h = 170f * w / s
        // With the 640 x 200 example, the block is shifted right by (640 - 376.5) / 2 ≈ 131.8 and
        // not at all vertically.
        translateCentered(w, h) { Sketch(this, s, measurer).picture(kind) }
    }
}

/**
 * Offsets the drawing by half the leftover space and temporarily reports the fitted w x h as the
 * DrawScope size, so the block sees only its fitted box.
 */
private inline fun DrawScope.translateCentered(w: Float, h: Float, block: DrawScope.() -> Unit) {
    val dx = (size.width - w) / 2f
    val dy = (size.height - h) / 2f
    drawContext.transform.translate(dx, dy)
    val saved = drawContext.size
    // Swapping the size lets code inside the block that reads size get w x h rather than the full
    // canvas.
    drawContext.size = Size(w, h)
    block()
    // Restoring the size and then undoing the translation leaves the scope as it was, so anything
    // drawn afterwards is not offset.
    drawContext.size = saved
    drawContext.transform.translate(-dx, -dy)
}

/**
 * Each branch draws one scene on the 320 x 170 grid, painting back to front because later shapes
 * cover earlier ones.
 */
private fun Sketch.picture(kind: HowTo) = when (kind) {
    HowTo.HOPPER -> {
        rect(10f, 12f, 210f, 122f, 10f, shellColor)
        // a row of tiles with the focused one framed
        rect(20f, 92f, 190f, 32f, 8f, backgroundColor, 0.85f)
        rect(26f, 98f, 56f, 20f, 5f, keyColor)
        rect(88f, 98f, 56f, 20f, 5f, trimColor)
        frame(88f, 98f, 56f, 20f, 5f, textColor, 3f)
        rect(150f, 98f, 54f, 20f, 5f, keyColor)
        rect(32f, 114f, 14f, 3f, 1.5f, accentColor)
        ppKey(272f, 74f, 30f, keyColor, textColor)
        // The ring shares the key's centre (272, 74) with a radius of 40 against the key's 30, so
        // it circles the key with a gap.
        holdRing(272f, 74f, 40f, textColor, strokeW = 5f)
    }

    HowTo.PHONE -> {
        rect(8f, 20f, 190f, 112f, 10f, shellColor)
        rect(28f, 42f, 150f, 26f, 13f, backgroundColor) // search box
        rect(40f, 52f, 70f, 6f, 3f, textColor)
        rect(113f, 48f, 3f, 14f, 0f, accentColor) // the typing cursor
        rect(28f, 80f, 68f, 40f, 6f, keyColor)
        rect(104f, 80f, 74f, 40f, 6f, keyColor)
        phone(222f, 6f)
        // Two short dashes at x = 206 and 212 sit in the gap between the screen panel and the
        // phone drawn at x = 222.
        for (fx in listOf(206f, 212f)) line(fx, 70f, fx + 2f, 70f, dimColor, 3f)
    }

    HowTo.PEEK -> {
        rect(8f, 14f, 230f, 130f, 10f, shellColor)
        rect(20f, 26f, 98f, 106f, 8f, backgroundColor, 0.85f)
        rect(28f, 36f, 82f, 18f, 4f, keyColor)
        rect(28f, 60f, 82f, 22f, 5f, trimColor)
        frame(28f, 60f, 82f, 22f, 5f, textColor, 3f)
        rect(28f, 88f, 82f, 18f, 4f, keyColor)
        rect(28f, 110f, 82f, 16f, 4f, keyColor, 0.6f)
        rect(132f, 40f, 94f, 10f, 5f, dimColor)
        rect(132f, 58f, 70f, 8f, 4f, trimColor)
        // a round key with up and down arrows
        dot(282f, 80f, 34f, keyColor)
        // The up arrow's tip is at 56 and the down arrow's at 104, both 24 from the key centre at
        // y = 80.
        poly(textColor, 282f, 56f, 291f, 66f, 273f, 66f)
        poly(textColor, 282f, 104f, 291f, 94f, 273f, 94f)
        dot(282f, 80f, 11f, trimColor)
    }

    HowTo.REWIND -> {
        rect(10f, 14f, 300f, 142f, 12f, shellColor)
        // timeline with the playhead
        rect(34f, 118f, 252f, 8f, 4f, trimColor)
        // The played part covers 170 of the 252-wide track, ending at x = 204, where the playhead
        // dot and the lighter remainder begin.
        rect(34f, 118f, 170f, 8f, 4f, textColor)
        rect(204f, 118f, 82f, 8f, 4f, accentColor, 0.35f)
        dot(204f, 122f, 9f, textColor)
        rect(34f, 30f, 118f, 30f, 15f, backgroundColor, 0.9f) // pause pill
        rect(48f, 39f, 4f, 12f, 1f, textColor)
        rect(56f, 39f, 4f, 12f, 1f, textColor)
        rect(70f, 41f, 70f, 8f, 4f, dimColor)
        // Two left-pointing triangles side by side form the rewind symbol; the second is offset 26
        // to the right.
        poly(textColor, 150f, 76f, 128f, 90f, 150f, 104f)
        poly(textColor, 176f, 76f, 154f, 90f, 176f, 104f)
    }

    HowTo.WALLS -> {
        // Tiles step 90 across and 52 down, so cell (1, 1) lands at (120, 64), exactly where the
        // focus frame below is drawn.
        for (row in 0 until 3) for (col in 0 until 3) rect(
            30f + col * 90f,
            12f + row * 52f,
            80f,
            44f,
            7f,
            if (row == 1 && col == 1) trimColor else keyColor
        )
        // the focused middle tile
        frame(120f, 64f, 80f, 44f, 7f, textColor, 4f)
        dot(48f, 28f, 5f, accentColor)
    }

    HowTo.NUMBERS -> {
        // Each pair is (column, row); "5" at (1, 1) gets a tile at (64, 86) and its digit at (86,
        // 118).
        for ((ch, pos) in listOf("1" to (0 to 0), "2" to (1 to 0), "3" to (2 to 0), "4" to (0 to 1), "5" to (1 to 1), "6" to (2 to 1))) {
            // Only "3" is inverted, with a text-colour tile and a background-colour digit,
            // matching the "3" shown on the opened card.
            rect(12f + pos.first * 52f, 30f + pos.second * 56f, 44f, 46f, 10f, if (ch == "3") textColor else keyColor)
            text(ch, 34f + pos.first * 52f, 62f + pos.second * 56f, 24f, if (ch == "3") backgroundColor else dimColor)
        }
        // arrow to the opened item
        line(176f, 85f, 198f, 85f, dimColor, 3f)
        // Passing strokeW makes this an open chevron stroked onto the end of the line at x = 198.
        poly(dimColor, 192f, 78f, 200f, 85f, 192f, 92f, strokeW = 3f)
        rect(212f, 30f, 100f, 110f, 10f, shellColor)
        text("3", 238f, 68f, 30f, textColor)
        rect(256f, 48f, 46f, 8f, 4f, textColor)
        rect(256f, 62f, 36f, 6f, 3f, dimColor)
        rect(226f, 98f, 72f, 28f, 6f, keyColor)
    }

    HowTo.SPOILERS -> {
        rect(40f, 16f, 200f, 138f, 14f, shellColor)
        // two rows, each with a badge, a title and a score box
        ring(68f, 54f, 14f, dimColor, strokeW = 3f)
        rect(92f, 48f, 70f, 12f, 6f, textColor)
        rect(196f, 46f, 22f, 16f, 4f, trimColor)
        ring(68f, 100f, 14f, dimColor, strokeW = 3f)
        rect(92f, 94f, 58f, 12f, 6f, textColor)
        rect(196f, 92f, 22f, 16f, 4f, trimColor)
        // a crossed-out eye
        dot(272f, 86f, 34f, keyColor)
        eye(272f, 86f)
        // The diagonal runs from (254, 104) to (290, 68) and passes through the eye centre (272,
        // 86).
        line(254f, 104f, 290f, 68f, textColor, 4f)
    }

    HowTo.TRANSLATE -> {
        rect(10f, 10f, 300f, 150f, 12f, shellColor)
        rect(24f, 34f, 38f, 22f, 5f, backgroundColor) // the source-language chip
        text("EN", 43f, 50f, 13f, dimColor)
        rect(72f, 40f, 150f, 10f, 5f, dimColor)
        line(160f, 66f, 160f, 82f, dimColor, 3f)
        // A downward chevron tipped at y = 84 caps the vertical line from 66 to 82, pointing from
        // the source text to the translated lines.
        poly(dimColor, 153f, 76f, 160f, 84f, 167f, 76f, strokeW = 3f)
        rect(70f, 104f, 180f, 14f, 7f, textColor)
        rect(100f, 126f, 120f, 10f, 5f, textColor, 0.7f)
        // check mark
        poly(accentColor, 252f, 34f, 258f, 40f, 270f, 27f, strokeW = 3.5f)
    }
}

/** A phone drawn at (x,y) on the design grid. */
private fun Sketch.phone(x: Float, y: Float) {
    // The body is 88 x 158, so at x = 222 it reaches x = 310, inside the 320-wide grid.
    rect(x, y, 88f, 158f, 16f, keyColor)
    frame(x, y, 88f, 158f, 16f, trimColor, 3f)
    rect(x + 8f, y + 12f, 72f, 132f, 8f, backgroundColor)
    // on-screen keyboard
    for (row in 0 until 3) for (col in 0 until 5)
        // Five keys step 13 from x + 13, so the last ends at x + 75, inside the screen that runs
        // from x + 8 to x + 80.
        rect(x + 13f + col * 13f, y + 98f + row * 12f, 10f, 9f, 2f, trimColor)
    rect(x + 14f, y + 22f, 60f, 16f, 8f, shellColor)
    rect(x + 18f, y + 28f, 34f, 4f, 2f, textColor)
}

/** An eye outline with a pupil. */
private fun Sketch.eye(cx: Float, cy: Float) {
    val p = Path().apply {
        // Unlike the other shapes here, this path is built directly, so every grid coordinate is
        // multiplied by k before reaching the Path.
        moveTo(k * (cx - 20f), k * cy)
        quadraticTo(k * cx, k * (cy - 22f), k * (cx + 20f), k * cy)
        quadraticTo(k * cx, k * (cy + 22f), k * (cx - 20f), k * cy)
        close()
    }
    d.drawPath(p, textColor, style = Stroke(width = 3.5f * k))
    dot(cx, cy, 6f, textColor)
}

// The remote drawing.

/**
 * Draws the remote on a 170 x 640 design grid with the keys in [lit] highlighted and a hold
 * ring around [hold].
 */
@Composable
fun RemoteDrawing(lit: Set<RemoteKey>, hold: RemoteKey?, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        val s = 170f // the remote's design width; its design height is 640
        // For a 300 x 800 canvas, w = min(300, 800 * 170 / 640 = 212.5) = 212.5 and h = 800,
        // centred 43.75 from the left.
        val w = size.width.coerceAtMost(size.height * s / 640f)
        val h = 640f * w / s
        translateCentered(w, h) { Sketch(this, s, measurer).remote(lit, hold) }
    }
}

private fun Sketch.remote(lit: Set<RemoteKey>, hold: RemoteKey?) {
    // A corner radius of 85, half the 170 width, rounds both ends of the body fully.
    rect(0f, 0f, 170f, 640f, 85f, Color(0xFF1C1E22))
    frame(0f, 0f, 170f, 640f, 85f, Color(0xFF30343A), 3f)
    // power
    dot(85f, 72f, 24f, shellColor)
    rect(79f, 58f, 12f, 20f, 6f, dimColor)
    // dpad
    dot(85f, 196f, 70f, shellColor)

    // Bundles each arrow's triangle points with the centre of the faint wash drawn behind it when
    // lit.
    data class Arrow(val key: RemoteKey, val pts: FloatArray, val wash: Offset)

    for (arrow in listOf(
        Arrow(RemoteKey.UP, floatArrayOf(85f, 140f, 95f, 151f, 75f, 151f), Offset(85f, 147f)),
        Arrow(RemoteKey.DOWN, floatArrayOf(85f, 252f, 95f, 241f, 75f, 241f), Offset(85f, 245f)),
        Arrow(RemoteKey.LEFT, floatArrayOf(29f, 196f, 40f, 186f, 40f, 206f), Offset(36f, 196f)),
        Arrow(RemoteKey.RIGHT, floatArrayOf(141f, 196f, 130f, 186f, 130f, 206f), Offset(134f, 196f)),
    )) {
        // The 0.16 alpha wash is drawn before the triangle so the arrow stays on top.
        if (arrow.key in lit) dot(arrow.wash.x, arrow.wash.y, 22f, textColor, 0.16f)
        poly(if (arrow.key in lit) textColor else dimColor, *arrow.pts)
    }
    // Lit OK swaps colours: a text-colour disc with a background-colour label.
    val ok = RemoteKey.OK in lit
    dot(85f, 196f, 34f, if (ok) textColor else keyColor)
    text("OK", 85f, 206f, 26f, if (ok) backgroundColor else textColor)
    // navigation glyphs
    for ((key, cx) in listOf(RemoteKey.BACK to 38f, RemoteKey.HOME to 85f, RemoteKey.MENU to 132f)) {
        val isLit = key in lit
        dot(cx, 318f, 21f, if (isLit) textColor else shellColor)
        val c = if (isLit) backgroundColor else dimColor
        // Lit keys get a background-colour glyph on a text-colour disc; unlit keys get a dim glyph
        // on the shell disc.
        when (key) {
            RemoteKey.BACK -> {
                poly(c, cx + 7f, 324f, cx + 7f, 320f, cx + 1f, 314f, cx - 8f, 314f, strokeW = 2.6f)
                poly(c, cx - 4f, 309f, cx - 9f, 314f, cx - 4f, 319f, strokeW = 2.6f)
            }

            // The outline returns to its starting point (cx - 9, 328) to close the house shape.
            RemoteKey.HOME -> poly(
                c,
                cx - 9f, 328f, cx - 9f, 319f, cx, 311f, cx + 9f, 319f, cx + 9f, 328f, cx - 9f, 328f,
                strokeW = 2.6f
            )

            else -> for (y in listOf(311f, 318f, 325f))
                // Any key other than BACK or HOME in this loop, which here is only MENU, draws
                // three bars at 311, 318 and 325.
                line(cx - 8f, y, cx + 8f, y, c, 2.6f)
        }
    }
    // transport
    val rw = RemoteKey.REWIND in lit
    dot(38f, 384f, 21f, if (rw) textColor else shellColor)
    val rwc = if (rw) backgroundColor else dimColor
    poly(rwc, 28f, 384f, 37f, 377f, 37f, 391f)
    poly(rwc, 38f, 384f, 47f, 377f, 47f, 391f)
    val ff = RemoteKey.FORWARD in lit
    dot(132f, 384f, 21f, if (ff) textColor else shellColor)
    val ffc = if (ff) backgroundColor else dimColor
    poly(ffc, 124f, 377f, 124f, 391f, 133f, 384f)
    poly(ffc, 134f, 377f, 134f, 391f, 143f, 384f)
    val pp = RemoteKey.PLAY_PAUSE in lit
    // A lit play/pause key grows from 21 to 23 as well as inverting its colours.
    ppKey(85f, 384f, size = if (pp) 23f else 21f, fill = if (pp) textColor else shellColor, glyph = if (pp) backgroundColor else dimColor)
    // volume rocker
    rect(63f, 440f, 44f, 104f, 22f, shellColor)
    // A plus at 466 and a minus at 518 mark the ends of the volume rocker.
    line(78f, 466f, 92f, 466f, dimColor, 2.6f)
    line(85f, 459f, 85f, 473f, dimColor, 2.6f)
    line(78f, 518f, 92f, 518f, dimColor, 2.6f)
    // These four side buttons never take part in highlighting.
    for ((cx, cy) in listOf(38f to 470f, 132f to 470f, 38f to 516f, 132f to 516f))
        dot(cx, cy, 15f, shellColor)
    // Only PLAY_PAUSE and OK have a hold ring, each 12 beyond its disc radius; any other value,
    // including null, draws none.
    when (hold) {
        RemoteKey.PLAY_PAUSE -> holdRing(85f, 384f, 34f, textColor, 6f)
        RemoteKey.OK -> holdRing(85f, 196f, 46f, textColor, 6f)
        else -> {}
    }
}

// ============================ Key glyphs ============================

/** Draws the glyph of a remote key. */
@Composable
fun KeyGlyph(
    key: RemoteKey,
    size: Dp = 14.dp,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        // this.size is needed because the size parameter shadows the DrawScope size; using
        // minDimension keeps glyphs square in a non-square canvas.
        val s = this.size.minDimension
        // filled triangle from three x,y pairs given as fractions of the glyph size
        fun tri(vararg p: Float) {
            // Each fraction is scaled by s, so on a 40 px canvas the point (0.5, 0.16) lands at
            // (20, 6.4).
            val path = Path().apply {
                moveTo(p[0] * s, p[1] * s); lineTo(p[2] * s, p[3] * s); lineTo(p[4] * s, p[5] * s); close()
            }
            drawPath(path, color)
        }
        // Every key without its own branch falls to the final circle of radius 0.3 * s.
        when (key) {
            RemoteKey.LEFT -> tri(0.86f, 0.12f, 0.86f, 0.88f, 0.14f, 0.5f)
            RemoteKey.RIGHT -> tri(0.14f, 0.12f, 0.14f, 0.88f, 0.86f, 0.5f)
            RemoteKey.UP -> tri(0.12f, 0.84f, 0.88f, 0.84f, 0.5f, 0.16f)
            RemoteKey.DOWN -> tri(0.12f, 0.16f, 0.88f, 0.16f, 0.5f, 0.84f)
            RemoteKey.PLAY_PAUSE -> {
                // The play triangle ends at 0.5, the bars start at 0.6 and 0.84 and are 0.12 wide,
                // so the last bar ends at 0.96.
                tri(0.04f, 0.18f, 0.04f, 0.82f, 0.5f, 0.5f) // play
                drawRect(color, Offset(0.6f * s, 0.18f * s), Size(0.12f * s, 0.64f * s))
                drawRect(color, Offset(0.84f * s, 0.18f * s), Size(0.12f * s, 0.64f * s))
            }
            RemoteKey.REWIND -> {
                // The two triangles meet at x = 0.5, each taking half the width, and FORWARD
                // mirrors them.
                tri(0.50f, 0.18f, 0.50f, 0.82f, 0.02f, 0.50f)
                tri(0.98f, 0.18f, 0.98f, 0.82f, 0.50f, 0.50f)
            }
            RemoteKey.FORWARD -> {
                tri(0.02f, 0.18f, 0.02f, 0.82f, 0.50f, 0.50f)
                tri(0.50f, 0.18f, 0.50f, 0.82f, 0.98f, 0.50f)
            }
            else -> drawCircle(color, s * 0.30f, Offset(s / 2, s / 2))
        }
    }
}
