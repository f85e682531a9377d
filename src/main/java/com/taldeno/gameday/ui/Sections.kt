/*
 * Draws the header row of a TV screen: a wordmark home button, pill tabs for the sections, search
 * and settings buttons with canvas-drawn icons, an optional profile avatar and a clock. TabHeader
 * lays out three slots, pinning start left and end right and centring the middle slot on the full
 * row width. The clickable buttons share one Surface style: transparent at rest, tinted with
 * Palette.cardFocused when selected, filled with Palette.text and scaled to 1.06 when focused.
 * rememberHeaderCog creates two FocusRequesters that HeaderTabs attaches to the search button and
 * HeaderEnd attaches to the cog. When a return spot was pending, it then moves focus to one of
 * them, so both must be composed for the request to succeed.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.R
import com.taldeno.gameday.profiles.Profiles
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/** The wordmark as the home button — no icons. Swaps to the ink variant
 *  while focused. */
@Composable
fun HomeMark(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Mirrors the Surface's focus through onFocusChanged so the Image below can switch painters;
    // it starts false, so the plain wordmark shows until the first focus event.
    var focused by remember { mutableStateOf(false) }
    // RoundedCornerShape(50) means 50 percent corners, so the surface is a pill at any size;
    // selection only tints the resting container, while focus fills it with Palette.text.
    Surface(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .semantics { contentDescription = "Home" },
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.cardFocused else Color.Transparent,
            focusedContainerColor = Palette.text,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        // Only the height is fixed at 22dp, so the width follows the drawable's proportions, plus
        // 12dp of padding on each side.
        Image(
            painter = painterResource(
                if (focused) R.drawable.yagi_wordmark_ink else R.drawable.yagi_wordmark
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 5.dp)
                .height(22.dp),
        )
    }
}

/**
 * Pill-tab strip of the sections marked as tabs. The current section gets the
 * filled background and bold label; focus inverts the pill and scales it up.
 */
@Composable
fun SectionTabs(current: Section, onSelect: (Section) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Tabs appear in the declaration order of Section.entries, and sections whose tab flag is
        // false are skipped; if current is not a tab section, no pill is filled.
        val tabs = Section.entries.filter { it.tab }
        for (s in tabs) {
            val selected = s == current
            // Focus inverts the colours, with a Palette.text container and Palette.bg content,
            // whether or not the tab is selected.
            Surface(
                onClick = { onSelect(s) },
                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (selected) Palette.cardFocused else Color.Transparent,
                    contentColor = if (selected) Palette.text else Palette.dim,
                    focusedContainerColor = Palette.text,
                    focusedContentColor = Palette.bg,
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
            ) {
                // The switch from Medium to Bold weight keeps the current section visible while
                // focus sits on another tab.
                Text(
                    s.label,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/** Remembers the header focus handles. When coming back to a header spot, the
 *  cog or search button is focused, retrying for up to five frames. */
@Composable
fun rememberHeaderCog(back: CogReturn): HeaderCog {
    // remember has no keys, so takeSpot runs once while this stays in composition; a recomposition
    // or a new back value does not read the spot again.
    return remember {
        val spot = back.takeSpot()
        // landing is true only when a spot was waiting, and landOn keeps that spot so the effect
        // can choose its target.
        HeaderCog(FocusRequester(), spot != null, FocusRequester(), spot)
    }.also { cog ->
        LaunchedEffect(cog) {
            if (!cog.landing) return@LaunchedEffect
            // Any spot other than SEARCH lands on the cog's requester.
            val target = if (cog.landOn == HeaderSpot.SEARCH) cog.search else cog.requester
            // requestFocus throws while its requester is not yet attached to a composed node, so
            // each failure waits one frame and tries again; after five failures it gives up
            // without focusing anything.
            repeat(5) {
                val ok = runCatching { target.requestFocus() }.isSuccess
                if (ok) return@LaunchedEffect
                withFrameNanos { }
            }
        }
    }
}

/** The left header cluster: the search button, a small gap, then the section
 *  tabs. */
@Composable
fun HeaderTabs(
    section: Section,
    onSection: (Section) -> Unit,
    onSearch: () -> Unit,
    cog: HeaderCog,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Attaching cog.search here is what lets rememberHeaderCog land focus on this button when
        // the spot is SEARCH.
        SearchButton(onClick = onSearch, modifier = Modifier.focusRequester(cog.search))
        Spacer(Modifier.width(6.dp))
        SectionTabs(current = section, onSelect = onSection)
    }
}

/** Icon-only search button with the same pill tint and focus scale as the
 *  tab buttons. */
@Composable
fun SearchButton(onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false) {
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = "Search" },
        shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.cardFocused else Color.Transparent,
            contentColor = if (selected) Palette.text else Palette.dim,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        // 18dp of icon plus 8dp of padding on each side gives a 34dp circular target.
        SearchMark(size = 18.dp, modifier = Modifier.padding(8.dp))
    }
}

/** Magnifying-glass icon drawn on a canvas: a ring with a handle running to
 *  the lower right. */
@Composable
fun SearchMark(size: Dp, modifier: Modifier = Modifier, color: Color = LocalContentColor.current) {
    Canvas(modifier.size(size)) {
        // Drawing uses the smaller dimension from the top-left corner, so the glyph stays square
        // inside a non-square canvas.
        val s = this.size.minDimension
        // The stroke is a seventh of the size but never thinner than 1.5dp; at 18dp it is about
        // 2.6dp.
        val strokeWidth = (s / 7f).coerceAtLeast(1.5.dp.toPx())
        val radius = s * 0.30f
        // The ring is offset up and left so the handle fits: with its centre at 0.42s and radius
        // 0.30s it spans 0.12s to 0.72s on each axis.
        val center = Offset(s * 0.42f, s * 0.42f)
        drawCircle(
            color = color,
            radius = radius,
            center = center,
            style = Stroke(width = strokeWidth),
        )
        // The handle starts at 0.65s, just past the ring's lower-right point at 0.42 + 0.30·cos45°
        // ≈ 0.63s, so the stroke widths overlap and the two parts join.
        drawLine(
            color = color,
            start = Offset(s * 0.65f, s * 0.65f),
            end = Offset(s * 0.9f, s * 0.9f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * The fixed header row: [start] is anchored to the left edge and [end] right-
 * aligned, while [centre] sits at the row's true horizontal centre — measured
 * on its own, never padded by whatever the side groups happen to weigh.
 */
@Composable
fun TabHeader(
    modifier: Modifier = Modifier,
    start: @Composable () -> Unit,
    centre: @Composable () -> Unit,
    end: @Composable () -> Unit,
) {
    // The policy captures nothing from composition, so one remembered instance serves every
    // measure pass.
    val measurePolicy = remember {
        // The three measurable lists arrive in the same order as contents: start, then centre,
        // then end.
        MultiContentMeasurePolicy { (startSlot, centreSlot, endSlot), constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            val startPlaceables = startSlot.map { it.measure(loose) }
            val centrePlaceables = centreSlot.map { it.measure(loose) }
            val endPlaceables = endSlot.map { it.measure(loose) }
            val all = startPlaceables + centrePlaceables + endPlaceables
            // With a bounded width the row takes the full maxWidth; without one it takes the sum
            // of the children's widths.
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else all.sumOf { it.width }
            // The height is the tallest child clamped into the constraints; with no children it
            // starts at 0 and is raised to minHeight.
            val height = (all.maxOfOrNull { it.height } ?: 0)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(width, height) {
                // Each child is centred vertically, so a 26px child in a 40px row sits at y = 7.
                startPlaceables.forEach { it.placeRelative(0, (height - it.height) / 2) }
                // The centre offset ignores the side groups: in a 1920px row a 300px centre child
                // sits at x = 810.
                centrePlaceables.forEach { it.placeRelative((width - it.width) / 2, (height - it.height) / 2) }
                // placeRelative mirrors these positions in right-to-left layouts, so end stays on
                // the trailing edge.
                endPlaceables.forEach { it.placeRelative(width - it.width, (height - it.height) / 2) }
            }
        }
    }
    Layout(
        contents = listOf(start, centre, end),
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * The always-visible header-right cluster: the settings cog, the active
 * profile's avatar (only shown when there are at least two profiles), and a
 * live clock.
 */
@Composable
fun HeaderEnd(onSettings: () -> Unit, cog: HeaderCog, modifier: Modifier = Modifier) {
    // Reading both states through delegates makes the cluster recompose when the profile list or
    // the active id changes.
    val profiles by Profiles.list
    val activeId by Profiles.activeId
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Attaching cog.requester here is what lets rememberHeaderCog land focus on the cog.
        SettingsCog(onClick = onSettings, modifier = Modifier.focusRequester(cog.requester))
        if (profiles.size >= 2) {
            Spacer(Modifier.width(12.dp))
            // When activeId matches no profile, the first profile is shown; the list has at least
            // two entries here, so first() cannot throw.
            val active = profiles.get(activeId) ?: profiles.profiles.first()
            ProfileAvatar(active.avatar, 26.dp)
        }
        Spacer(Modifier.width(14.dp))
        HeaderClock()
    }
}

/**
 * Shows nowClock() and refreshes it every 15 seconds, so a new minute may appear up to 15 seconds
 * late; the loop is cancelled when the composable leaves composition.
 */
@Composable
fun HeaderClock(modifier: Modifier = Modifier) {
    var clockTime by remember { mutableStateOf(nowClock()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            clockTime = nowClock()
        }
    }
    // The "tnum" feature gives all digits the same width, so the text does not shift as the time
    // changes.
    Text(
        clockTime,
        modifier = modifier,
        color = Palette.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        style = TextStyle(fontFeatureSettings = "tnum"),
    )
}

@Composable
fun SettingsCog(onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false) {
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { contentDescription = "Settings" },
        shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.cardFocused else Color.Transparent,
            contentColor = if (selected) Palette.text else Palette.dim,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        // Same 34dp circular target and focus styling as SearchButton, with the gear glyph inside.
        CogMark(size = 18.dp, modifier = Modifier.padding(8.dp))
    }
}

/** Eight-toothed gear with a round hole, filled even-odd. */
@Composable
private fun CogMark(size: Dp, modifier: Modifier = Modifier, color: Color = LocalContentColor.current) {
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension
        val c = Offset(s / 2f, s / 2f)
        // The outer radius of 0.5s reaches the canvas edge; the tooth bases sit on the 0.36s
        // circle.
        val outer = s * 0.50f
        val inner = s * 0.36f
        val path = Path().apply {
            fillType = PathFillType.EvenOdd
            // Eight teeth at 45-degree steps, with the first centred at 0 degrees, pointing right.
            repeat(8) { i ->
                val a = i * 45.0
                // Converts polar to canvas coordinates around c; because y grows downward, larger
                // angles turn clockwise on screen.
                fun at(r: Float, deg: Double) = Offset(
                    c.x + cos(Math.toRadians(deg)).toFloat() * r,
                    c.y + r * sin(Math.toRadians(deg)).toFloat(),
                )
                // Each tooth is a trapezoid, ±14° wide at the inner radius and ±9° at the tip; for
                // i = 1 the base runs from 31° to 59° and the tip from 36° to 54°.
                val tl = at(inner, a - 14); val tr = at(outer, a - 9)
                val br = at(outer, a + 9); val bl = at(inner, a + 14)
                // The first corner starts the path, and later teeth join the previous one with a
                // straight chord across the 17° gap at the inner radius.
                if (i == 0) moveTo(tl.x, tl.y) else lineTo(tl.x, tl.y)
                lineTo(tr.x, tr.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y)
            }
            // close() draws the last gap, from 329° on tooth 7 back to 346° on tooth 0.
            close()
            // Rect(c, radius) gives a square around the centre, so the hole is 0.30s across, and
            // the even-odd fill cuts it out of the gear body.
            addOval(Rect(c, s * 0.15f))
        }
        drawPath(path, color)
    }
}
