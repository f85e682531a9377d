package com.taldeno.gameday.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import com.taldeno.gameday.data.Release
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow

// The first tap arms the row; the second runs the action and shows a success notice.
private fun confirmRowClick(
    onConfirm: () -> Unit,
    s: String,
    state: MutableState<Boolean>
) {
    if (!state.value) {
        state.value = true
    } else {
        // Disarm before running the action, so a second confirmation needs two more taps even if
        // onConfirm throws.
        state.value = false
        onConfirm()
        // The notice text comes from the caller and is shown for 2500 ms, only after onConfirm
        // returns.
        AppNotice.show(Notice(s, NoticeKind.Success), 2500L)
    }
}

@Composable
private fun UpdateRow(ui: SettingsUi) {
    val context = LocalContext.current
    // Reading the three UpdateState values during composition makes this row recompose whenever
    // the check, release or download progress changes.
    val check = UpdateState.check
    val release = UpdateState.release
    val progress = UpdateState.progress
    // The build number 518 here and the version string "0.1.518" below are passed separately; the
    // two must change together.
    val rowState = Updates.row(
        updateRowCheck(check),
        updateRowRelease(release),
        518,
        updateRowProgress(progress)
    )
    SettingRow(
        ui,
        SettingsRow.CHECK_UPDATES,
        SettingsLines.updateValue(rowState, "0.1.518"),
        SettingsLines.updateNote(rowState),
        link = rowState.problem,
        action = { updateRowAction(rowState, context, release) }
    )
}

private fun updateRowCheck(state: MutableState<Updates.Check>): Updates.Check {
    return state.value
}

private fun updateRowRelease(state: MutableState<Release?>): Release? {
    return state.value
}

private fun updateRowProgress(state: MutableState<Float?>): Float? {
    return state.value
}

private fun updateRowAction(
    state: Updates.RowState,
    context: Context,
    state1: MutableState<Release?>
) {
    // The row only dispatches the action Updates chose; NONE leaves a tap with no effect.
    val it = state.action
    when (it) {
        Updates.Action.CHECK -> {
            checkForUpdatesNow(context)
        }

        Updates.Action.INSTALL -> {
            // The release is read again at tap time rather than taken from the composition, so a
            // release cleared since the last recomposition is not installed.
            val release = updateRowRelease(state1)
            // With no known release, INSTALL does nothing rather than failing.
            if (release != null) {
                installUpdate(context, release)
            }
        }

        Updates.Action.NONE -> Unit
    }
}

@Composable
private fun SportsPane(model: SettingsModel, ui: SettingsUi) {
    RowsAndAside({ SportsPreview(model.spoilers) }, {
        Kicker("Following", top = true)
        SettingRow(
            ui,
            SettingsRow.TEAMS,
            SettingsLines.teamsValue(model.teams),
            SettingsLines.explain(SettingsRow.TEAMS),
            action = { ui.leave(SettingsRow.TEAMS, model.onPickTeams) }
        )
        SettingRow(
            ui,
            SettingsRow.LEAGUES,
            model.leaguesShown,
            SettingsLines.explain(SettingsRow.LEAGUES),
            action = { ui.leave(SettingsRow.LEAGUES, model.onLeagues) }
        )
        // Scores, hot games, ticker and order change in place through model callbacks instead of
        // leaving the pane via ui.leave.
        SettingRow(
            ui,
            SettingsRow.SCORES,
            model.spoilers.label,
            SettingsLines.scoresNote(model.spoilers),
            action = model.onCycleSpoilers
        )
        // A null driver shows the literal "None".
        SettingRow(
            ui,
            SettingsRow.F1_DRIVER,
            model.f1Driver ?: "None",
            SettingsLines.explain(SettingsRow.F1_DRIVER),
            action = { ui.leave(SettingsRow.F1_DRIVER, model.onF1Driver) }
        )
        Kicker("Channel Hopper")
        SettingRow(
            ui,
            SettingsRow.HOPPER_SLOTS,
            model.hopperSlots,
            SettingsLines.explain(SettingsRow.HOPPER_SLOTS),
            action = { ui.leave(SettingsRow.HOPPER_SLOTS, model.onHopperSlots) }
        )
        SettingRow(
            ui,
            SettingsRow.HOT_GAMES,
            model.nudgeMode.label,
            SettingsLines.hotGamesNote(model.nudgeMode),
            action = model.onCycleNudges
        )
        SettingRow(
            ui,
            SettingsRow.SCORE_TICKER,
            model.tickerMode.label,
            SettingsLines.explain(SettingsRow.SCORE_TICKER),
            action = model.onCycleTicker
        )
        SettingRow(
            ui,
            SettingsRow.ORDER,
            if (model.ordered) "By excitement" else "As pinned",
            SettingsLines.explain(SettingsRow.ORDER),
            action = model.onToggleOrder
        )
    })
}
