package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.taldeno.gameday.catchup.KickoffOption
import com.taldeno.gameday.match.Team

// Focus targets of the panel's fix row.
internal object PanelFocus {
    /** A fix tile's focus. */
    enum class Tile { RELOAD, BAD, KICKOFF, CAPTIONS }

    /** Label for the kickoff tile. */
    fun kickoffLabel(race: Boolean, afterStart: Boolean, live: Boolean = false): String = when {
        // Order matters: the live checks come first, so live wins over race; race with afterStart
        // reads "Restart" before afterStart alone reads "Catch up".
        live && afterStart -> "Demo"
        live -> "Game"
        race && afterStart -> "Restart"
        afterStart -> "Catch up"
        race -> "Replay"
        else -> "Live"
    }
}

/**
 * Panel background at 72% alpha, used as muted ink on focused tiles.
 */
private val INK72 = Palette.Bg.copy(alpha = 0.72f)

@Composable
private fun TeamLine(team: Team?, score: String, color: Color) {
    Row(
        modifier = Modifier.padding(top = 2.dp).height(19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeamBadge(team, 15.dp)
        Spacer(Modifier.width(5.dp))
        // The rank is drawn only when present; a missing team shows no rank.
        val rank = team?.rank
        if (rank != null) {
            Text(
                rank.toString(),
                modifier = Modifier.padding(end = 2.dp),
                color = color,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A blank abbr falls back to short, then to "TBD" when the team is null.
        Text(
            team?.abbr?.takeIf { it.isNotBlank() } ?: team?.short ?: "TBD",
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // An empty score draws nothing, so the name's weight takes the whole row.
        if (score.isNotEmpty()) {
            // Capped at 64dp so a long score ellipsizes instead of squeezing the name out.
            Text(
                score,
                modifier = Modifier.widthIn(max = 64.dp).padding(start = 4.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                // Tabular figures keep score digits aligned.
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}

@Composable
private fun FixTile(
    tile: PanelFocus.Tile,
    focused: Boolean,
    kickoff: KickoffOption?,
    afterStart: Boolean,
    live: Boolean,
    captionsOn: Boolean,
) {
    // Ink flips with focus: dark INK72 on a focused tile, light Paper72 otherwise, so muted text
    // stays readable on either background.
    val ink = if (focused) INK72 else Palette.Paper72
    Row(
        modifier = Modifier.padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (tile) {
            PanelFocus.Tile.RELOAD -> {
                MarkIcon(Mark.RELOAD, size = 14.dp)
                TileWords("Reload")
            }
            PanelFocus.Tile.BAD -> {
                Box(Modifier.size(7.dp).clip(CircleShape).background(Palette.Error))
                TileWords("Stream is bad")
            }
            PanelFocus.Tile.KICKOFF -> {
                // Before start the mark and words use the muted ink; after start they keep the
                // inherited content color.
                RestartMark(
                    size = 12.dp,
                    color = if (afterStart) LocalContentColor.current else ink,
                )
                // A null kickoff counts as not a race, so the label falls to "Catch up" or "Live"
                // (or "Game"/"Demo" when live).
                TileWords(
                    PanelFocus.kickoffLabel(kickoff != null && kickoff.race, afterStart, live),
                    if (afterStart) Color.Unspecified else ink,
                )
            }
            PanelFocus.Tile.CAPTIONS -> {
                MarkIcon(Mark.CC, size = 14.dp)
                TileWords("Captions")
                // The leading space separates the state from "Captions", since TileWords spaces
                // only before its own text.
                Text(
                    if (captionsOn) " On" else " Off",
                    color = ink,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun TileWords(text: String, color: Color = Color.Unspecified) {
    // Each tile's words sit 4dp after its mark.
    Spacer(Modifier.width(4.dp))
    Text(
        text,
        color = color,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
