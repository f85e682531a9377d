package com.taldeno.gameday.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.walls.GameFace
import com.taldeno.gameday.walls.Pulse

// One team's line in a game: badge, name, possession dot and score (or the placeholder).
@Composable
private fun GameLine(line: GameFace.Line, placeholder: String) {
    Row(Modifier.height(21.dp), verticalAlignment = Alignment.CenterVertically) {
        TeamBadge(line.team, size = 17.dp)
        Spacer(Modifier.width(8.dp))
        Text(
            line.name, Modifier.weight(1f),
            color = Palette.text,
            fontSize = 13.sp,
            fontWeight = if (line.scored) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The dot's end padding separates it from the score; with no ball the score sits right
        // after the name.
        if (line.ball) {
            Box(Modifier.padding(end = 8.dp).size(6.dp).clip(CircleShape).background(Palette.live))
        }
        Text(
            text = line.score ?: placeholder,
            color = Palette.text,
            fontSize = 15.sp,
            style = TextStyle(
                fontWeight = if (line.scored) FontWeight.ExtraBold else FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/** Team-coloured mark pulsing beside a "Goal" label; steady when animations are off. */
@Composable
private fun GoalPulse(pulse: Pulse) {
    val off = animationsOff()
    // Choosing between branches changes whether rememberInfiniteTransition is called, so flipping
    // the animations setting while shown changes the composable's call structure; null here means
    // full opacity.
    val alpha = if (off) null
    else rememberInfiniteTransition(label = "goal").animateFloat(
        initialValue = 1f, targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "goalAlpha",
    ).value
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Palette.paper10).padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NoticeMark(
            NoticeKind.Score(teamFill(pulse.team)),
            Modifier.alpha(alpha ?: 1f), size = 8.dp,
        )
        Spacer(Modifier.width(6.dp))
        Text("Goal", color = Palette.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
