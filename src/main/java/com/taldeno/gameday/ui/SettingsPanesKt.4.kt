package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow

@Composable
internal fun IdentityRow(ui: SettingsUi, model: SettingsModel) {
    // The name is seeded from the model once and then kept in local state. A later change to
    // model.playerIdentity does not reach it; only the press handler's return value does.
    var name by remember { mutableStateOf(model.playerIdentity) }
    // The press handler is remembered per model, so it is rebuilt only when a different model is
    // passed in.
    SettingRow(
        ui, SettingsRow.PLAYER_IDENTITY, name,
        body = SettingsLines.explain(SettingsRow.PLAYER_IDENTITY),
        onPress = remember(model) { { name = model.onPlayerIdentity(); Unit } },
    )
}

// --------------------------------------------------------------------------------------
// Licence status — the ProCard.
// --------------------------------------------------------------------------------------
@Composable
private fun ProCard(licensed: Boolean, trialDaysLeft: Int) {
    // The kicker switches wording on the licence flag alone; the trial's day count does not affect
    // it.
    Kicker(if (licensed) "Your licence" else "Your trial", true)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(10.dp))
            .padding(14.dp),
    ) {
        Text("Yagi TV Pro", color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp)
        Spacer(Modifier.height(7.dp))
        TagPill(
            text = when {
                licensed -> "Licence on this TV"
                // The day count is pluralised by hand: 1 gives "Trial: 1 day left", 4 gives
                // "Trial: 4 days left".
                trialDaysLeft > 0 -> "Trial: " + trialDaysLeft + " day" + (if (trialDaysLeft == 1) "" else "s") + " left"
                else -> "Trial over"
            },
            kind = if (licensed || trialDaysLeft > 0) NoticeKind.Success else NoticeKind.System,
        )
        // The bar and day counter show only during a running trial. A licensed TV, or a trial at
        // zero or fewer days, skips straight to the pitch text.
        if (!licensed && trialDaysLeft > 0) {
            val day = SettingsLines.trialDay(trialDaysLeft)
            Spacer(Modifier.height(11.dp))
            // Progress bar through the seven trial days.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Palette.paper10),
            ) {
                // The fill fraction is day / 7f, so day 3 fills 3/7 ≈ 43% of the track. A day
                // above 7 would make the fraction exceed 1.
                Box(
                    Modifier
                        .fillMaxWidth(day / 7f)
                        .fillMaxHeight()
                        .background(Palette.accent),
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                Text("Day $day", color = Palette.dim, fontSize = 11.sp, modifier = Modifier.weight(1f))
                Text("of 7", color = Palette.dim, fontSize = 11.sp)
            }
        }
        Text(
            "Pay once, yours to keep. No subscription.", color = Palette.paper72, fontSize = 13.sp, lineHeight = 17.sp,
            modifier = Modifier.padding(top = 11.dp),
        )
        Spacer(Modifier.height(6.dp))
        // Every feature row has a fixed 20.dp height and a one-line limit, so a long label is cut
        // rather than wrapped.
        for (f in listOf("Pause & rewind live TV", "Spoiler-free mode", "Channel Hopper", "Up to 3 TVs in your home")) {
            Row(
                Modifier.height(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MarkIcon(Mark.CHECK, size = 11.dp, tint = Palette.accent)
                Spacer(Modifier.width(7.dp))
                Text(f, color = Palette.text, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
