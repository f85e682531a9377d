package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme

/**
 * The "peek" card: channel icon, an accent label, the channel title, then the
 * current programme and what's on next, followed by a one-line key hint.
 */
@Composable
private fun PeekCard(
    channel: LiveChannel,
    name: String,
    programmes: List<Programme>?,
    favorite: Boolean,
    backTarget: String,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // The outer padding sits before clip and background, so it spaces the card from the screen
    // edge, while the inner padding insets the content from the accent border.
    Column(
        modifier =
            modifier.padding(32.dp).width(520.dp)
                .clip(shape).background(Palette.panel)
                .border(2.dp, Palette.accent, shape).padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(channel.icon, null, Modifier.size(88.dp, 54.dp))
            Spacer(Modifier.width(14.dp))
            // Weight lets the text column take the width left after the fixed 88dp icon and 14dp
            // spacer, so the long title ellipsizes rather than pushing past the card.
            Column(Modifier.weight(1f)) {
                // Small accent label above the channel title.
                Text(name, color = Palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(
                    titled(channel, favorite), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // A null list and an empty list are rendered differently: null shows no guide
                // lines at all, while an empty list shows the "No guide" message.
                if (programmes == null) {
                    // no programme data to show
                } else if (programmes.isEmpty()) {
                    Text("No guide for this channel", color = Palette.dim, fontSize = 12.sp)
                } else {
                    // Index 0 is only read after the empty check, so programmes[0] cannot throw
                    // here, and the first entry is always treated as the current programme.
                    Text(
                        "Now: ${programmes[0].title}", color = Palette.text, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // getOrNull keeps a single-entry list valid, and the "Next" line is simply
                    // omitted when there is no second programme.
                    programmes.getOrNull(1)?.let {
                        Text(
                            "Next: ${it.title}", color = Palette.dim, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "OK watch  \u00b7  Back stay on $backTarget",
            color = Palette.dim, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
