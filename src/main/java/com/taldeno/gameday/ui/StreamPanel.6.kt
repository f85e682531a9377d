package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// --- Stream panel geometry ---
private val ROW_HEIGHT = 41.dp

/** Secondary-line colour on the focused row. */
@Suppress("AutoBoxing")
private val INK72 = Palette.bg.copy(alpha = 0.72f)
@Suppress("AutoBoxing")
private val PAPER06 = Palette.text.copy(alpha = 0.06f)

/** Note text colour on the focused row of an unhealthy stream. */
private val RED_ON_PAPER = Color(0xFFC2372B)

/**
 * Each row is a fixed 41dp high with a 2dp gap below it; the scale of 1.02 lets the focused row
 * grow slightly over its neighbours.
 */
@Composable
private fun StreamRow(
    label: String,
    category: String,
    note: String?,
    playing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The bad flag drives both the label dimming and the red note line below; the bad branch
    // dereferences note with !!, so it relies on isBad returning true only for a non-null note.
    val bad = PanelFocus.isBad(note)
    PanelSurface(
        onClick = onClick,
        modifier = modifier
            .padding(bottom = 2.dp)
            .fillMaxWidth()
            .height(ROW_HEIGHT),
        shape = RoundedCornerShape(8.dp),
        // Resting rows paint nothing; the playing row gets a faint paper wash.
        color = if (playing) PAPER06 else Color.Transparent,
        scale = 1.02f,
    ) { focused ->
        if (playing && !focused) {
            // 2.5dp left stripe in the live colour, inset vertically by 10dp;
            // shown only while the playing row is not focused.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(vertical = 10.dp)
                    .width(2.5.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(Palette.live),
            )
        }
        // The 12dp inset keeps the text clear of the stripe, which is drawn at the row's left
        // edge.
        val rowModifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.Center,
        ) {
            // The label's weight(1f) makes it take whatever width the tag leaves, so the label is
            // what gets the ellipsis and the tag is never squeezed.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An unhealthy stream's label is dimmed only at rest; once focused it goes back to
                // the default colour the surface provides.
                val labelColor = if (bad && !focused) Palette.paper72 else Color.Unspecified
                Text(
                    label,
                    Modifier.weight(1f),
                    color = labelColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The 8dp spacer is added only along with the tag, so a row that isn't playing
                // lets the label take the full width.
                if (playing) {
                    Spacer(Modifier.width(8.dp))
                    Tag("PLAYING", 10.sp, focused)
                }
            }
            // On the focused row the secondary line switches to the dark ink, since the focused
            // surface is light and the usual paper tone would not show on it.
            val lineColor = if (focused) INK72 else Palette.paper72
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (bad) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Palette.error),
                    )
                    Spacer(Modifier.width(5.dp))
                    // Capitalise the first letter of the note.
                    val cap = note!!.replaceFirstChar { it.uppercase() }
                    // The note gets no ellipsis overflow, so it keeps its full width and the
                    // category text after it is the part that gets cut first.
                    Text(
                        cap,
                        color = if (focused) RED_ON_PAPER else Palette.error,
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                        maxLines = 1,
                    )
                    // The separator's spaces are part of the string, so the gap between note and
                    // category is the same in both branches.
                    Text(
                        "  ·  $category",
                        color = lineColor,
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    // A healthy note is merged into a single Text with the category, so the
                    // combined line ellipsizes as one unit. For example, note "buffering" with
                    // category "Sports" gives "Buffering  ·  Sports".
                    val tail = note?.replaceFirstChar { it.uppercase() }
                    val line = if (tail != null) "$tail  ·  $category" else category
                    Text(
                        line,
                        color = lineColor,
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** A small all-caps tag on a stream row. On the focused row it drops the pill
 *  for an outlined style. */
@Composable
private fun Tag(text: String, size: TextUnit, focused: Boolean) {
    val shape = RoundedCornerShape(4.dp)
    val pad = PaddingValues(horizontal = 5.dp, vertical = 1.dp)
    // Both branches share the same shape and padding, so the tag keeps its size when focus moves
    // and the row layout doesn't shift.
    if (focused) {
        Text(
            text,
            color = Palette.bg.copy(alpha = 0.55f),
            style = TextStyle(
                fontSize = size,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                // No font padding, so the glyphs sit tight inside the tag.
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            lineHeight = size,
            modifier = Modifier
                .clip(shape)
                .border(BorderStroke(1.dp, Palette.bg.copy(alpha = 0.30f)), shape)
                .padding(pad),
        )
    } else {
        Box(
            Modifier
                .clip(shape)
                .background(Palette.hover)
                .padding(pad),
        ) {
            Text(
                text,
                color = Palette.text.copy(alpha = 0.50f),
                style = TextStyle(
                    fontSize = size,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    // No font padding, so the glyphs sit tight inside the tag.
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                lineHeight = size,
            )
        }
    }
}
