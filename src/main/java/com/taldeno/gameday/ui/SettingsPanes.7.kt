package com.taldeno.gameday.ui

import android.util.TypedValue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.text.Cue
import androidx.media3.ui.SubtitleView
import androidx.tv.material3.Text
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.tracks.TrackPrefs

@Composable
private fun SubtitleSampleCard(prefs: TrackPrefs) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Pixel height of the screen, so the sample uses the player's scale. For example, 540 dp at
    // density 2 gives 1080 px, and 1080 × 0.0533 ≈ 57.6 px of text at scale 1.
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    // The typeface is kept across recompositions, so it is loaded only once per composition entry.
    val typeface = remember { SubtitleLook.typeface(context) }

    Kicker("Sample · real size", true)
    // The factory builds the view once. The look, size and cue are set in update so they are
    // reapplied whenever the prefs change.
    AndroidView(
        factory = { SubtitleView(it) },
        modifier = Modifier
            .width(ASIDE_WIDTH)
            .height(124.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF3A4A5C), Color(0xFF7D8C6A)))),
        update = { view ->
            SubtitleLook.apply(view, prefs, typeface)
            // Text size is a fraction of the screen height, scaled by the chosen size
            view.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeightPx * 0.0533f * prefs.size.scale)
            view.setCues(listOf(Cue.Builder().setText("Here they come again.").build()))
        },
    )
    Text(
        "As big as it will be on a film. Live TV captions are in the player's OK menu.",
        color = Palette.dim,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        modifier = Modifier.padding(start = 2.dp, top = 8.dp),
    )
}

@Composable
private fun PhonePane(model: SettingsModel, ui: SettingsUi, set: Set<SettingsRow>) {
    val state = rememberPhoneLink(enabled = model.phone)
    // Set when the guide is opened from here, so focus returns to its row once the guide closes.
    val asked = remember { mutableStateOf(false) }
    // This reruns on every change of guideOpen. Focus returns only when the guide closes after
    // being opened here. Clearing the flag keeps later closes from elsewhere from taking focus.
    LaunchedEffect(model.guideOpen) {
        if (!model.guideOpen && asked.value) {
            asked.value = false
            ui.focusSoon(SettingsRow.SHOW_ME_HOW)
        }
    }
    Wide {
        PhoneCard(state)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width into three equal tiles.
            PhoneTile(SettingsIcon.KEYBOARD, "Type on your phone", "Search, sign-in and a licence key, with your phone's keyboard.", Modifier.weight(1f))
            PhoneTile(SettingsIcon.SLOTS, "Run Channel Hopper", "Pin, reorder and hop between games while you watch.", Modifier.weight(1f))
            PhoneTile(SettingsIcon.PLAY, "Browse and play", "Find a game or channel on your phone; it plays on the TV.", Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        SettingRow(
            ui, SettingsRow.SHOW_ME_HOW, "Guide", SettingsLines.explain(SettingsRow.SHOW_ME_HOW),
            onActivate = {
                asked.value = true
                model.onShowMeHow()
            },
        )
        // The Disconnect row exists only while the set holds it.
        if (SettingsRow.DISCONNECT in set) {
            // Focus moves to the Guide row before disconnecting, because this row may leave the
            // set afterwards and take the focused item with it.
            SettingRow(
                ui, SettingsRow.DISCONNECT,
                explain = SettingsLines.explain(SettingsRow.DISCONNECT),
                onActivate = {
                    ui.focus(SettingsRow.SHOW_ME_HOW)
                    model.onDisconnect()
                },
            )
        }
    }
}
