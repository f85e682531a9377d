package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.Spoilers

/**
 * "Keep scores hidden": picks everything or just your games, with a line
 * underneath saying what the pick does.
 */
@Composable
private fun SpoilerFocus(s: NameScope, onPick: (Int, NameScope) -> Unit) {
    Group("Keep scores hidden") {
        Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp)) {
            Row {
                // Both segments pass the same first argument, 2, so the caller tells them apart
                // only by the NameScope.
                Segment(s == NameScope.ALL, "Everything", onClick = { onPick(2, NameScope.ALL) })
                Segment(s == NameScope.MINE, "Just mine", onClick = { onPick(2, NameScope.MINE) })
            }
            Text(
                text = when (s) {
                    NameScope.ALL -> "The game is never on screen, so the score never gives itself away."
                    NameScope.MINE -> "Your games are hidden until the buzzer. Everything else stays live."
                },
                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                color = Palette.dim, fontSize = 12.sp, lineHeight = 16.sp
            )
        }
    }
}

// ============================================================ Sports Preview

/** A sample live card showing how scores look under the chosen spoiler
 *  setting, with a caption underneath. */
@Composable
private fun SportsPreview(spoilers: Spoilers) {
    // Both HIDE_MINE and HIDE_ALL mask the sample, since the card stands for one of your own
    // games; only SHOW reveals the numbers.
    val masked = spoilers != Spoilers.SHOW
    Kicker("Preview", true)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(Palette.accent, CircleShape)
            )
            Spacer(Modifier.width(5.dp))
            // maxLines = 1 keeps the status line to a single row, so the dot and the text stay
            // lined up.
            Text(
                "LIVE · NBL · Q3 4:12", color = Palette.paper72,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.1.em,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(3.dp))
        // The en dash takes the place of the score, so a masked row keeps its height and its
        // layout.
        PreviewTeam("PER", "Wildcats", if (masked) "–" else "84")
        PreviewTeam("SYD", "Kings", if (masked) "–" else "79")
    }
    // The caption says what the masked cards will do.
    Text(
        text = when (spoilers) {
            Spoilers.SHOW -> "Every game's score shows, on Sports and Home."
            Spoilers.HIDE_MINE -> "Your teams' games, as they'll show on Sports and Home. Other games keep their scores."
            Spoilers.HIDE_ALL -> "Every game, as it'll show on Sports and Home."
        },
        modifier = Modifier.padding(start = 2.dp, top = 8.dp),
        color = Palette.dim, fontSize = 12.sp, lineHeight = 16.sp
    )
}

@Composable
private fun PreviewTeam(code: String, name: String, score: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(23.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An outlined circle stands in for the team badge, with the short code inside it.
        Box(
            modifier = Modifier
                .size(17.dp)
                .border(1.dp, Palette.paper45, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // At 6.5sp, a three-letter code such as "PER" fits inside the 17dp ring on one line.
            Text(code, color = Palette.paper72, fontSize = 6.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Spacer(Modifier.width(7.dp))
        // The weight lets the name take up whatever width is left, which pushes the score to the
        // right edge.
        Text(name, modifier = Modifier.weight(1f), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Tabular figures keep the score digits evenly spaced.
        Text(
            score, color = Palette.paper72, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            style = TextStyle(fontFeatureSettings = "tnum")
        )
    }
}
