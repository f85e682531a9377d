package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme

/** A channel's display title, with a leading accent-coloured star when it is a favorite. */
private fun titled(c: LiveChannel, favorite: Boolean): AnnotatedString = buildAnnotatedString {
    // The star and its trailing space go in their own span so only they take the accent colour
    // while the title keeps the Text's colour.
    if (favorite) withStyle(SpanStyle(color = Palette.accent)) { append("★ ") }
    append(c.title)
}

/** Bottom info bar: channel logo + title, programme lines, a restart hint, and playback hints. */
@Composable
private fun InfoBar(channel: LiveChannel, list: List<Programme>?, favorite: Boolean, backup: Boolean, restart: Boolean, controls: Boolean, modifier: Modifier) {
    val story = list
    Row(
        modifier = modifier.padding(32.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is drawn at a fixed 72 by 44 dp so titles line up across channels; it has no
        // content description, as the title text follows it.
        AsyncImage(model = channel.icon, contentDescription = null, modifier = Modifier.size(72.dp, 44.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(titled(channel, favorite), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Shown under the title only when playback is on a backup copy; a single line keeps
            // the bar's height steady.
            if (backup) Text("using a backup copy", color = Palette.dim, fontSize = 11.sp, maxLines = 1)
            // The first programme is labelled as the one airing now and the second as next; a null
            // or empty list shows neither line, and a one-item list shows only "Now".
            story?.firstOrNull()?.let { Text("Now: ${it.title}", color = Palette.text, fontSize = 13.sp, maxLines = 1) }
            story?.getOrNull(1)?.let { Text("Next: ${it.title}", color = Palette.dim, fontSize = 12.sp, maxLines = 1) }
            // The restart hint appears only when restart is true, with a small accent mark before
            // the text.
            if (restart) Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                RestartMark(size = 10.dp, tint = Palette.accent)
                Spacer(Modifier.width(6.dp))
                Text("Restart this show in the OK menu", color = Palette.dim, fontSize = 11.sp, maxLines = 1)
            }
            if (controls) Text("Play/Pause to pause  ·  Left to rewind", modifier = Modifier.padding(top = 2.dp), color = Palette.dim, fontSize = 11.sp, maxLines = 1)
        }
    }
}
