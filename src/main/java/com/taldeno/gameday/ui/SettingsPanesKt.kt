package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.PausePolicy
import com.taldeno.gameday.timeshift.ShiftPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable

private fun LiveTvPane(
    model: SettingsModel, ui: SettingsUi, shown: Set<SettingsRow>,
    gate: ProGate, onLocked: (SettingsRow) -> Unit,
) {
    // The fold starts from the navigation's open state when the pane first composes and is re-read
    // on each toggle.
    var open by remember { mutableStateOf(ui.nav.isOpen(SettingsCategory.LIVE_TV)) }
    RowsAndAside {
        // Rows absent from shown are skipped entirely, while the pause and rewind row is always
        // composed.
        if (SettingsRow.COUNTRIES in shown) {
            SettingRow(
                ui, SettingsRow.COUNTRIES, model.countries, SettingsLines.explain(SettingsRow.COUNTRIES),
                onEnter = { leave(ui, SettingsRow.COUNTRIES, model.onCountries) },
            )
        }
        if (SettingsRow.LOCAL_CHANNELS in shown) {
            SettingRow(
                ui, SettingsRow.LOCAL_CHANNELS, model.localChannels,
                SettingsLines.explain(SettingsRow.LOCAL_CHANNELS),
                onEnter = { leave(ui, SettingsRow.LOCAL_CHANNELS, model.onLocalChannels) },
            )
        }
        PauseRewindRow(ui, gate, onLocked)
        FoldRow(
            ui, SettingsRow.LIVE_TV_ADVANCED, "Channel names, hidden groups", open,
            // The fold follows the open state held by the navigation.
            toggle = { open = ui.nav.isOpen(SettingsCategory.LIVE_TV) },
        )
        if (open) {
            FoldBlock { LiveTvPaneDetails(ui, model) }
        }
    }
}

@Composable

private fun PauseRewindRow(ui: SettingsUi, gate: ProGate, onLocked: (SettingsRow) -> Unit) {
    val context = LocalContext.current
    // Read once per composition entry; later changes made elsewhere to ShiftPrefs are not picked
    // up here.
    val on = remember { mutableStateOf(ShiftPrefs.enabled(context)) }
    val freeBytes by produceState<Long?>(null) {
        value = withContext(Dispatchers.IO) { pauseRewindFreeBytes(context) }
    }
    // Until the IO read of free bytes finishes, freeBytes is null, so kept is null and the row
    // shows no value or hint; the switch still works meanwhile.
    val kept = freeBytes?.let { PausePolicy.keptLine(on.value, it, LiveShift.lastBytesPerSecond) }
    SettingRow(
        ui, SettingsRow.PAUSE_REWIND,
        value = kept?.let { SettingsLines.keptValue(on.value, it) },
        hint = kept?.let { SettingsLines.keptNote(on.value, it) },
        switchOn = on.value, locked = gate.locked,
        onEnter = {
            if (on.value) {
                // Turning off is never gated, so a locked user can always disable pause and
                // rewind.
                on.value = false
                ShiftPrefs.set(context, false)
            } else if (!gate.run {
                    on.value = true
                    ShiftPrefs.set(context, true)
                }
            ) {
                onLocked(SettingsRow.PAUSE_REWIND)
            }
        },
    )
}
