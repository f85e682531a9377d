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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.remote.PhoneLinkState

/* ============================ Phone link ============================ */

@Composable
private fun PhoneCard(state: PhoneLinkState) {
    // Only the pairing and connected states carry a URL to show.
    val url = when (state) {
        is PhoneLinkState.Pairing -> state.url
        is PhoneLinkState.Connected -> state.url
        else -> null
    }
    // The 160dp code plus 24dp gap leaves the rest of the row's width for the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(12.dp))
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no URL yet, an empty 160dp box holds the QR slot so the text column does not shift
        // left when the code appears.
        if (url != null) QrCode(url, Modifier.size(160.dp), quiet = 7.dp)
        else Box(
            Modifier
                .size(160.dp)
                .background(Palette.cardFocused, RoundedCornerShape(10.dp))
        )
        Spacer(Modifier.width(24.dp))
        Column {
            Text(
                "Phone Buddy",
                color = Palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
            )
            // NoNetwork replaces the scan instructions entirely, since there is no address a phone
            // could reach.
            if (state == PhoneLinkState.NoNetwork) {
                Text(
                    "Connect the TV to your home Wi-Fi or Ethernet first, " +
                        "then the code comes up here.",
                    color = Palette.paper72,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
            } else {
                Text(
                    "Scan with your phone's camera, or go to",
                    color = Palette.paper72,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
                // Pairing and Connected always have a URL here; the ellipsis shows only for other
                // states such as an idle or unknown link. Tabular figures keep the digits of an
                // address a fixed width, and one unwrapped line stops a long URL from pushing the
                // pill down.
                Text(
                    url ?: "…",
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.text,
                    modifier = Modifier.padding(top = 9.dp),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "No app to install. Your phone needs the same Wi-Fi as this TV.",
                    color = Palette.paper72,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
            Spacer(Modifier.height(13.dp))
            // Every state except Connected, including NoNetwork, shows the waiting pill.
            val connected = state is PhoneLinkState.Connected
            TagPill(
                when {
                    connected -> "Phone connected"
                    else -> "Waiting for a phone"
                },
                kind = if (connected) NoticeKind.Success else NoticeKind.System,
            )
        }
    }
}

/**
 * A bordered tile with an icon, a title and a smaller muted subtitle; the caller's modifier comes
 * first so its size and weight apply outside the border and padding.
 */
@Composable
private fun PhoneTile(icon: SettingsIcon, title: String, subtitle: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .border(1.dp, Palette.hairline, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 12.dp),
    ) {
        SettingsIconMark(icon, size = 17.dp, color = Palette.text)
        Text(
            title,
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 7.dp),
        )
        Text(
            subtitle,
            color = Palette.paper72,
            fontSize = 12.sp,
            lineHeight = 15.5.sp,
            modifier = Modifier.padding(top = 3.dp),
        )
    }
}
