/*
 * Draws the inside of a continue-watching card. Content casts the captured item to a title entry,
 * paints the backdrop at 0.40 alpha under a padded text column, and pins a progress bar to the
 * bottom of the enclosing box. Series and movies differ only in the kicker and in whether the
 * episode title joins the context line.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.home.JumpItem

/**
 * The continue-watching card: backdrop wash, kicker ("Shows · S4 E3" or
 * "Movies"), title, one context line (episode title and time left), and a
 * thin progress bar along the bottom.
 *
 * The captured item is always a [JumpItem.Title].
 */
internal class HomeCardTitleContent(
    private val item: JumpItem,
    private val pad: Modifier,
) {
    @Composable
    fun BoxScope.Content() {
        // The cast throws for any other item kind, so this class must only be built for Title
        // items.
        val e = (item as JumpItem.Title).entry
        Backdrop(e.item, Modifier.fillMaxSize(), alpha = 0.40f)
        // Card scale: title 15/500 · context 12.
        Column(pad) {
            Kicker(
                if (e.item.kind == VodKind.SERIES) "Shows · S${e.season} E${e.episode}"
                else "Movies"
            )
            Spacer(Modifier.height(4.dp))
            Text(
                e.item.title, fontSize = 15.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.Medium, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // For a movie the first part is empty and filtered out, leaving only the time left. A
            // null episode title does the same for a series. If both parts are blank, the Text
            // still renders with empty content.
            val context = listOf(
                if (e.item.kind == VodKind.SERIES) (e.episodeTitle ?: "") else "",
                left(e)
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                context, color = Palette.paper72, fontSize = 12.sp,
                lineHeight = 15.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
        // It sits outside the column so BoxScope alignment pins it to the card's bottom edge
        // whatever the text height; e.fraction sets how much is filled.
        BottomBar(e.fraction, Palette.accent, Modifier.align(Alignment.BottomCenter))
    }
}
