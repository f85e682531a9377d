package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text

import com.taldeno.gameday.home.HowTo

/** A how-to card: picture band on top, title and key line below. */
@Composable
fun HowToCard(
    howTo: HowTo,
    modifier: Modifier = Modifier,
    learned: Boolean = false,
    onClick: () -> Unit,
) {
    // One shape is shared by the card and its focus border so the ring follows the same 12 dp
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // Focused cards grow by 5%, to about 206 by 166 dp, so neighbouring cards need spacing or the
    // enlarged one overlaps them.
    val scale = 1.05f
    Card(
        onClick = onClick,
        modifier = modifier.width(196.dp).height(158.dp),
        shape = CardDefaults.shape(shape = shape),
        colors = CardDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
        ),
        scale = CardDefaults.scale(focusedScale = scale),
        border = CardDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = shape),
        ),
    ) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The 86 dp band leaves 72 dp of the 158 dp card for the title block below it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(86.dp)
                    .background(Color(0xFF15171A))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The picture is drawn first, so the LEARNED pill that follows sits on top of it.
                HowToPicture(howTo, Modifier.fillMaxSize())
                if (learned) {
                    // The LEARNED pill in the band's top-right corner, shown only once learned.
                    Box(modifier = Modifier.align(Alignment.TopEnd)) {
                        TagPill("LEARNED", fontSize = 9.sp)
                    }
                }
            }
            // Vertical padding of 9 dp on each side leaves 54 dp for one title line, the 3 dp gap
            // and up to two 15 sp key lines.
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The title is held to one line so a long title cannot push the key line out of
                // the card.
                Text(
                    text = howTo.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // The key line allows two lines and ellipsis-free wrapping up to maxLines; longer
                // text is cut by KeyText's own handling.
                KeyText(HowToGuides.cardLine(howTo), fontSize = 12.sp, maxLines = 2, lineHeight = 15.sp)
            }
        }
    }
}
