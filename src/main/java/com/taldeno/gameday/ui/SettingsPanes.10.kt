package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Draws a fixed help section: a heading, then one rounded card with a title, a contact line and an
 * instruction. It takes no parameters, so all copy is set here.
 */
@Composable
internal fun HelpCard() {
    // The heading sits outside the card's background, so it reads as a label for the card rather
    // than part of it.
    Kicker("Need a hand?", true)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(10.dp))
            .padding(14.dp)
    ) {
        Text(
            "Email us",
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "support@contact.example",
            modifier = Modifier.padding(top = 9.dp),
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The dimmer paper72 colour and smaller size rank this below the contact line. The 17sp
        // line height keeps the lines apart when this long sentence wraps.
        Text(
            "Press Send logs first, then put the code it gives you in your email. We'll see what went wrong.",
            modifier = Modifier.padding(top = 5.dp),
            color = Palette.paper72,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}
