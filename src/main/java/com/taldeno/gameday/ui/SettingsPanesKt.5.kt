package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.taldeno.gameday.diag.SendStatus
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.tracks.translate.LabsTap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun HelpPane(model: SettingsModel, ui: SettingsUi, shown: Set<SettingsRow>) {
    val scope = rememberCoroutineScope()
    RowsAndAside({ HintCard() }) {
        SettingRow(ui = ui, row = SettingsRow.HOW_TOS, valueText = model.howTos, explain = SettingsLines.explain(SettingsRow.HOW_TOS), onPress = { ui.leave(SettingsRow.HOW_TOS, model.onHowTos) })
        // A failed send marks the row with a glitch; other statuses show normally.
        SettingRow(ui = ui, row = SettingsRow.SEND_LOGS, valueText = SettingsLines.sendLogsValue(model.sendLogs), explain = SettingsLines.sendLogsNote(model.sendLogs), glitch = model.sendLogs == SendStatus.Failed, onPress = model.onSendLogs)
        SettingRow(ui = ui, row = SettingsRow.REFRESH_LISTS, valueText = SettingsLines.refreshValue(model.refreshing, model.channelsAgo), explain = SettingsLines.refreshNote(model.moviesAgo, model.showsAgo, model.overnight), onPress = model.onRefresh)
        SettingRow(ui = ui, row = SettingsRow.RESTART_APP, explain = SettingsLines.explain(SettingsRow.RESTART_APP), onPress = model.onRestartApp)
        AboutRow(ui)
        // The labs row appears only when the caller includes it in the shown set.
        if (SettingsRow.LABS in shown) {
            LabsRow(ui, scope)
        }
    }
}

/**
 * About row. Value shows "0.1.518"; a press may replace the explanation with a short hint
 * that clears again after four seconds.
 */
@Composable
private fun AboutRow(ui: SettingsUi) {
    val context = LocalContext.current
    // The tap counter survives recomposition, so presses accumulate across redraws of this row.
    val tap = remember { LabsTap() }
    var hint by remember { mutableStateOf<String?>(null) }
    val alreadyOn = labsOn()
    // Remembered per context, tap counter and labs state, so the press handler is rebuilt when
    // labs turns on and aboutPressed sees the current flag.
    val onTap: () -> Unit = remember(context, tap, alreadyOn) {
        {
            hint = aboutPressed(context, tap, alreadyOn)
        }
    }
    SettingRow(
        ui = ui,
        row = SettingsRow.ABOUT,
        valueText = "0.1.518",
        explain = hint ?: SettingsLines.explain(SettingsRow.ABOUT),
        onPress = onTap
    )
    // Keyed on hint, so a new press that sets a different hint cancels the pending wait and
    // restarts the four seconds; a repeat of the same hint text does not restart it.
    LaunchedEffect(hint) {
        val visibleHint = hint
        if (visibleHint != null) {
            // reset
            kotlinx.coroutines.delay(4000)
            hint = null
        }
    }
}

// Pressing this row opens the labs dialog; closing it launches the labs action.
@Composable
private fun LabsRow(ui: SettingsUi, scope: CoroutineScope) {
    var open by remember { mutableStateOf(false) }
    SettingRow(ui = ui, row = SettingsRow.LABS, explain = SettingsLines.explain(SettingsRow.LABS), onPress = { open = true })
    if (open) {
        LabsDialog({
            // Closed before launching, so the dialog is gone even while the action is still
            // running.
            open = false
            // Launched on the pane's scope rather than inside the dialog, so the action keeps
            // running after the dialog leaves composition.
            scope.launch { ui.labsRowAction() }
        })
    }
}
