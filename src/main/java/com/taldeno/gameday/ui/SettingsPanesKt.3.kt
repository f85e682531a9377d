package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow

/** The signed-in account: an avatar circle with the initial, the account line split at " · ",
 *  plus a status line. When there is no second part, the first part is shown in its place. */
@Composable
private fun AccountCard(emailLine: String) {
    val name = emailLine.substringBefore(" · ")
    // With no " · " in the line, both name and email fall back to the whole line, so "alex" shows
    // as the title and as "alex · signed in".
    val email = emailLine.substringAfter(" · ", missingDelimiterValue = "").ifEmpty { name }
    Row(
        modifier = Modifier
            .width(SETTING_ROW_WIDTH)
            .background(Palette.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape)
                .background(Palette.cardFocused).border(1.dp, Palette.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The initial comes from the email part, not the name; take(1) keeps an empty line
            // from throwing and just leaves the circle blank.
            Text(email.take(1).uppercase(), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // Weight lets the text column take the rest of the fixed row width, so ellipsis trims long
        // addresses instead of pushing the avatar off.
        Column(Modifier.weight(1f)) {
            Text(
                email, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).background(Palette.accent, CircleShape))
                Spacer(Modifier.width(5.dp))
                Text(
                    "$name · signed in", color = Palette.paper72, fontSize = 12.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Two-step sign-out: first OK arms ("Press OK again"), second signs out; losing focus disarms. */
@Composable
private fun SignOutRow(ui: SettingsUi, onSignOut: () -> Unit) {
    // Armed state lives only in this composition; leaving the screen or recomposing it fresh
    // starts disarmed again.
    var armed by remember { mutableStateOf(false) }
    SettingRow(
        ui = ui,
        row = SettingsRow.SIGN_OUT,
        value = if (armed) "Press OK again to sign out" else "Sign out",
        description = SettingsLines.explain(SettingsRow.SIGN_OUT),
        activeWhileFocused = armed,
        onFocusChanged = { if (!it) armed = false },
        onClick = { if (armed) onSignOut() else armed = true },
    )
}
