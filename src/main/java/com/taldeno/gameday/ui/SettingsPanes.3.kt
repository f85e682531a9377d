package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taldeno.gameday.Pro
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.PhoneLinkState
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow

@Composable
private fun GeneralPane(
    model: SettingsModel,
    ui: SettingsUi,
    shown: Set<SettingsRow>,
    goTo: (SettingsCategory) -> Unit,
) {
    val context = LocalContext.current
    // Loaded once per composition rather than on every recomposition.
    val prefs = remember { TrackPrefsStore.load(context) }
    // A live link counts as paired.
    val phoneState by model.phone.state.collectAsStateWithLifecycle()
    // Any link state other than Connected shows as not paired, and that card is flagged with a
    // warning.
    val paired = phoneState is PhoneLinkState.Connected
    // The account string is split at the first " · ": "Host · name" gives host "Host" and user
    // "name". Without the separator, host is the whole string and user is empty.
    val host = model.account.substringBefore(" · ")
    val user = model.account.substringAfter(" · ", "")
    Wide {
        Kicker("At a glance", true)
        // Glance cards sit in one row, each taking an equal share of the width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GlanceCard(
                ui = ui,
                row = SettingsRow.GLANCE_PROVIDER,
                title = host,
                detail = if (user == "playlist") "Signed in with a playlist" else "Signed in as $user",
                modifier = Modifier.weight(1f),
                true,
                false,
                true,
            ) { goTo(SettingsCategory.ACCOUNT) }
            // Only the Pro card depends on the shown set, so the row splits its width three or
            // four ways.
            if (SettingsRow.GLANCE_PRO in shown) {
                val active = Pro.active.value
                val days = Pro.trialDaysLeft.value
                // Active Pro takes precedence over trial state. A days value of zero or below
                // reads as "Trial over". Exactly one day uses the singular, so 1 gives "1 day
                // left" and 3 gives "3 days left".
                GlanceCard(
                    ui = ui,
                    row = SettingsRow.GLANCE_PRO,
                    title = if (active) "Pro" else if (days > 0) "Trial" else "Trial over",
                    detail = if (active) "Licence on this TV" else if (days > 0) "$days ${if (days == 1) "day" else "days"} left" else "Get Pro",
                    modifier = Modifier.weight(1f),
                ) { goTo(SettingsCategory.ACCOUNT) }
            }
            GlanceCard(
                ui = ui,
                row = SettingsRow.GLANCE_SUBTITLES,
                title = prefs.subtitleLabel,
                detail = "${prefs.size.label} size",
                modifier = Modifier.weight(1f),
            ) { goTo(SettingsCategory.SUBTITLES) }
            GlanceCard(
                ui = ui,
                row = SettingsRow.GLANCE_PHONE,
                title = if (paired) "Connected" else "Not paired",
                detail = if (paired) "Phone connected" else "Scan to pair",
                modifier = Modifier.weight(1f),
                warn = !paired,
            ) { goTo(SettingsCategory.PHONE) }
        }
        Spacer(Modifier.height(6.dp))

        Kicker("Profile")
        val profiles = Profiles.list
        val activeId = Profiles.activeId
        // If the active id matches no profile, the first profile is shown instead; first() throws
        // when the profile list is empty.
        val active = profiles.value[activeId.value] ?: profiles.value.profiles.first()
        SettingRow(
            ui = ui,
            row = SettingsRow.SWITCH_PROFILE,
            value = active.name,
            help = SettingsLines.explain(SettingsRow.SWITCH_PROFILE),
        ) { leave(ui, SettingsRow.SWITCH_PROFILE, model.onSwitchProfile) }
        // The value line reports the profile count, not the names.
        SettingRow(
            ui = ui,
            row = SettingsRow.MANAGE_PROFILES,
            value = SettingsLines.profilesValue(profiles.value.size),
            help = SettingsLines.explain(SettingsRow.MANAGE_PROFILES),
        ) { leave(ui, SettingsRow.MANAGE_PROFILES, model.onManageProfiles) }

        Kicker("App")
        // The note depends on the current start choice, so it changes each time the value is
        // cycled.
        SettingRow(
            ui = ui,
            row = SettingsRow.START_ON,
            value = model.startOn.label,
            help = SettingsLines.startOnNote(model.startOn),
            onActivate = model.onCycleStartOn,
        )
        UpdateRow(ui)

        Kicker("Your feed")
        // Local actions that confirm in place instead of going through leave.
        ConfirmRow(ui, SettingsRow.CLEAR_HISTORY, SettingsLines.historyValue(model.historyCount), "Watch history cleared", model.onClearHistory)
        ConfirmRow(ui, SettingsRow.RESET_FEED, SettingsLines.feedHiddenValue(model.feedHidden), "Hidden channels and titles are back", model.onResetFeed)
    }
}

// An action that confirms in place; losing focus drops the pending confirmation.
@Composable
private fun ConfirmRow(
    ui: SettingsUi,
    row: SettingsRow,
    value: String,
    confirmation: String,
    onConfirm: () -> Unit,
) {
    // Each row keeps its own confirmed flag. It stays set until focus leaves the row, so the
    // confirmation label shows only while the row stays focused.
    val done = remember { mutableStateOf(false) }
    SettingRow(
        ui = ui,
        row = row,
        value = value,
        help = SettingsLines.explain(row),
        label = if (done.value) SettingsLines.confirmLabel(row) else row.label,
        active = done.value,
        onFocusChange = { if (!it) done.value = false },
        onActivate = { confirmClick(onConfirm, confirmation, done) },
    )
}
