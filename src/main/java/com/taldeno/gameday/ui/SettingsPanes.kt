package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taldeno.gameday.Pro
import com.taldeno.gameday.remote.PhoneLinkState
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsFacts
import com.taldeno.gameday.settings.SettingsRow

@Composable
fun rememberSettingsFacts(m: SettingsModel, tv: MtOnTv?): SettingsFacts {
    // Collected with lifecycle awareness, so the connected fact stops updating while the screen is
    // not started.
    val phoneState by m.phone.state.collectAsStateWithLifecycle()
    val labsOn = labsOn()
    return SettingsFacts(
        m.countries != null,
        m.localChannels != null,
        Pro.launched,
        Pro.active.value,
        phoneState is PhoneLinkState.Connected,
        labsOn,
        tv?.installed?.isNotEmpty() == true,
    )
}

private const val SAMPLE_LINE = "Here they come again."

/** A category page: shows the pane for [category] and returns focus to a row after the Pro gate closes. */
@Composable
fun SettingsPane(
    category: SettingsCategory,
    m: SettingsModel,
    ui: SettingsUi,
    shown: Set<SettingsRow>,
    gate: ProGate,
    tv: MtOnTv?,
    goTo: (SettingsCategory) -> Unit,
) {
    // The gated row a Pro sheet was opened for, so its on-dismiss returns focus to it.
    val proFrom = remember { mutableStateOf<SettingsRow?>(null) }
    // Once the gate is no longer showing, refocus the remembered row.
    LaunchedEffect(gate.showing) {
        // Runs again each time showing changes; while the sheet is up there is nothing to refocus,
        // so only the closing transition acts.
        if (gate.showing) return@LaunchedEffect
        proFrom.value?.let {
            // Cleared before focusing so a later close of the gate, opened from elsewhere, does
            // not refocus this stale row.
            proFrom.value = null
            ui.focusSoon(it)
        }
    }
    // Row is stored before the gate opens, so it is already set when showing later turns false.
    val openFromPro: (SettingsRow) -> Unit = { row ->
        proFrom.value = row
        gate.open()
    }
    when (category) {
        SettingsCategory.GENERAL -> GeneralPane(m, ui, shown, goTo)
        SettingsCategory.SPORTS -> SportsPane(m, ui)
        // Live TV opens the gate itself through gate, so it only records the row here rather than
        // using openFromPro.
        SettingsCategory.LIVE_TV -> LiveTvPane(m, ui, shown, gate) { proFrom.value = it }
        SettingsCategory.MOVIES_SHOWS -> MoviesPane(m, ui)
        SettingsCategory.SUBTITLES -> SubtitlesPane(ui, tv)
        SettingsCategory.PHONE -> PhonePane(m, ui, shown)
        SettingsCategory.ACCOUNT -> AccountPane(m, ui, shown, openFromPro)
        SettingsCategory.HELP -> HelpPane(m, ui, shown)
    }
}

/** Records the row being left with navigation, then opens the target. */
private fun SettingsUi.leave(row: SettingsRow, open: () -> Unit) {
    // Navigation must know the row before open runs, since open may move focus away immediately.
    nav.leaveFor(row)
    open()
}
