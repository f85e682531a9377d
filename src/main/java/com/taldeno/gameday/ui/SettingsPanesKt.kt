/*
 * Compose panes for a TV settings screen: Live TV, subtitles and audio, account and sign-out,
 * licence status, and help. Each pane fills RowsAndAside with SettingRow entries, and some panes
 * pass a side card as well. Row state lives in remembered mutable state that is seeded once from a
 * store or the model, and clicks write through to that store. Work that needs focus moves runs in
 * a coroutine after the state that hides a picker or dialog has been cleared. Pro-only actions go
 * through ProGate, and onLocked is called when the gate refuses.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.TrackPrefs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.diag.SendStatus
import com.taldeno.gameday.settings.PickOption
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsChoices
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.timeshift.LiveShift
import com.taldeno.gameday.timeshift.PausePolicy
import com.taldeno.gameday.timeshift.ShiftPrefs
import com.taldeno.gameday.tracks.translate.LabsTap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable

internal fun LiveTvPane(
    model: SettingsModel, ui: SettingsUi, shown: Set<SettingsRow>,
    gate: ProGate, onLocked: (SettingsRow) -> Unit,
) {
    // Read from the navigation only on first composition, because remember has no key; after that
    // the fold updates only when focusChild re-reads it.
    var open by remember { mutableStateOf(ui.nav.isOpen(SettingsCategory.LIVE_TV)) }
    RowsAndAside {
        // Countries and local channels appear only when the caller lists them in shown, while the
        // pause/rewind row below is always added.
        if (SettingsRow.COUNTRIES in shown) {
            SettingRow(
                ui, SettingsRow.COUNTRIES, model.countries, SettingsLines.explain(SettingsRow.COUNTRIES),
                onClick = { ui.leave(SettingsRow.COUNTRIES, model.onCountries) },
            )
        }
        if (SettingsRow.LOCAL_CHANNELS in shown) {
            SettingRow(
                ui, SettingsRow.LOCAL_CHANNELS, model.localChannels,
                SettingsLines.explain(SettingsRow.LOCAL_CHANNELS),
                onClick = { ui.leave(SettingsRow.LOCAL_CHANNELS, model.onLocalChannels) },
            )
        }
        // Placed before the fold, so it stays visible whether or not the advanced block is open.
        PauseRewindRow(ui, gate, onLocked)
        FoldRow(
            ui, SettingsRow.LIVE_TV_ADVANCED, "Channel names, hidden groups", open,
            // The fold follows the open state held by the navigation.
            focusChild = { open = ui.nav.isOpen(SettingsCategory.LIVE_TV) },
        )
        // The advanced rows are composed only while open is true, so their state is dropped when
        // the fold closes.
        if (open) {
            // LiveTvPaneContent returns a content lambda, and it is run here with the FoldBlock
            // receiver as this.
            FoldBlock { LiveTvPaneContent(ui, model).invoke(this) }
        }
    }
}

@Composable

private fun PauseRewindRow(ui: SettingsUi, gate: ProGate, onLocked: (SettingsRow) -> Unit) {
    val context = LocalContext.current
    // Seeded once from ShiftPrefs, after which the switch shows this in-memory copy and each click
    // writes it back.
    val on = remember { mutableStateOf(ShiftPrefs.enabled(context)) }
    // Starts as null and fills in once, after the free-space query has run on the IO dispatcher.
    val freeBytes by produceState<Long?>(null) {
        value = withContext(Dispatchers.IO) { freeTimeshiftBytes(context) }
    }
    // Stays null until the free bytes are known, so the row shows no value or explanation at
    // first, then the kept line built from the switch, the free space and the last measured byte
    // rate.
    val kept = freeBytes?.let { PausePolicy.keptLine(on.value, it, LiveShift.lastBytesPerSecond) }
    SettingRow(
        ui, SettingsRow.PAUSE_REWIND,
        value = kept?.let { SettingsLines.keptValue(on.value, it) },
        explain = kept?.let { SettingsLines.keptNote(on.value, it) },
        switchOn = on.value, proTag = gate.locked,
        onClick = {
            if (on.value) {
                // Turning the feature off needs no gate and takes effect at once.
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

// SubtitlesPane lays out the subtitle and audio language rows, their pickers,
// and the translated subtitles section.
@Composable
internal fun SubtitlesPane(ui: SettingsUi, tv: MtOnTv?) {
    // The context is also the key for the remembered click lambdas below, so they are rebuilt only
    // if it changes.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once per pane; every change goes through save, which keeps this state and the store
    // in step.
    val prefsState = remember { mutableStateOf(TrackPrefsStore.load(context)) }
    val pickerRow = remember { mutableStateOf<SettingsRow?>(null) }
    // Read at call time, so click lambdas that are remembered only on context still see the latest
    // prefs and not a copy captured at first composition.
    val prefs: () -> TrackPrefs = { prefsState.value }
    // Updates the shown preferences and persists them.
    fun save(next: TrackPrefs) {
        // The state is set before persisting, so the rows and the sample card recompose with the
        // new value whatever the store call does.
        prefsState.value = next
        TrackPrefsStore.save(context, next)
    }
    // The aside card reads prefsState directly, so it previews each saved change.
    RowsAndAside({ SubtitleSampleCard(prefsState.value) }) {
        Kicker("Every movie and show starts with", tight = true)
        // Opening a picker only records which row asked for it; the picker itself is composed
        // after the rows.
        SettingRow(
            ui, SettingsRow.SUBTITLE_LANGUAGE,
            value = prefsState.value.subtitleLabel,
            explain = SettingsLines.explain(SettingsRow.SUBTITLE_LANGUAGE),
            onClick = remember { { pickerRow.value = SettingsRow.SUBTITLE_LANGUAGE } },
        )
        // Each press flips one flag on the current prefs; for example sdh false saves a copy with
        // sdh true.
        SettingRow(
            ui, SettingsRow.SDH,
            explain = SettingsLines.explain(SettingsRow.SDH),
            switchOn = prefsState.value.sdh,
            onClick = remember(context) { { save(prefs().copy(sdh = !prefs().sdh)) } },
        )
        SettingRow(
            ui, SettingsRow.AUDIO_LANGUAGE,
            value = prefsState.value.audioLabel,
            explain = SettingsLines.explain(SettingsRow.AUDIO_LANGUAGE),
            onClick = remember { { pickerRow.value = SettingsRow.AUDIO_LANGUAGE } },
        )
        SettingRow(
            ui, SettingsRow.PICK_VERSION,
            explain = SettingsLines.explain(SettingsRow.PICK_VERSION),
            switchOn = prefsState.value.pickVersion,
            onClick = remember(context) { { save(prefs().copy(pickVersion = !prefs().pickVersion)) } },
        )
        Kicker("Look")
        // Each press saves whatever nextSize returns for the current prefs, and the row shows that
        // size's label.
        SettingRow(
            ui, SettingsRow.SUBTITLE_SIZE,
            value = prefsState.value.size.label,
            explain = SettingsLines.explain(SettingsRow.SUBTITLE_SIZE),
            onClick = remember(context) { { save(prefs().nextSize()) } },
        )
        SettingRow(
            ui, SettingsRow.BACKGROUND_BOX,
            explain = SettingsLines.explain(SettingsRow.BACKGROUND_BOX),
            switchOn = prefsState.value.box,
            onClick = remember(context) { { save(prefs().copy(box = !prefs().box)) } },
        )
        Kicker("Translated subtitles")
        // The reference to save is remembered so the child receives the same callback on each
        // recomposition.
        TranslatedSubsRows(ui, tv, prefsState.value, remember(context) { ::save })
    }
    // A non-null row means a picker is open; it is set only to SUBTITLE_LANGUAGE or AUDIO_LANGUAGE
    // above.
    val row = pickerRow.value
    if (row != null) {
        // Any row other than the subtitle row gets the audio options, current value and update.
        val subtitle = row == SettingsRow.SUBTITLE_LANGUAGE
        SettingsPicker(
            title = row.label,
            options = if (subtitle) SettingsChoices.subtitleOptions() else SettingsChoices.audioOptions(),
            current = if (subtitle) prefsState.value.subtitleLanguage else prefsState.value.audioLanguage,
            onPick = remember(context, subtitle) {
                { option: PickOption ->
                    save(
                        if (subtitle) SettingsChoices.withSubtitle(prefs(), option.key)
                        else SettingsChoices.withAudio(prefs(), option.key)
                    )
                }
            },
            onDismiss = remember(scope, ui, row) {
                {
                    // Clearing the row first takes the picker out of composition before focus is
                    // moved back to the row that opened it.
                    pickerRow.value = null
                    scope.launch { focusSubtitlesRow(ui, row) }
                }
            },
        )
    }
}

/** The signed-in account: an avatar circle with the initial, the account line split at " · ",
 *  plus a status line. When there is no second part, the first part is shown in its place. */
@Composable
internal fun AccountCard(emailLine: String) {
    // For "N · E" this gives name N; with no " · " in the line, name is the whole line.
    val name = emailLine.substringBefore(" · ")
    // With no separator, or nothing after it, email falls back to name, so "N" alone shows N on
    // both lines.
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
            // The initial comes from the email part; an empty account line gives an empty circle,
            // because take(1) returns "".
            Text(email.take(1).uppercase(), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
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
internal fun SignOutRow(ui: SettingsUi, onSignOut: () -> Unit) {
    // The armed flag lives only in composition; SignOutRow clears it when the row loses focus, so
    // leaving and returning needs two presses again.
    var armed by remember { mutableStateOf(false) }
    SettingRow(
        ui = ui,
        row = SettingsRow.SIGN_OUT,
        value = if (armed) "Press OK again to sign out" else "Sign out",
        explain = SettingsLines.explain(SettingsRow.SIGN_OUT),
        ask = armed,
        onFocus = { if (!it) armed = false },
        onClick = { if (armed) onSignOut() else armed = true },
    )
}

@Composable
internal fun IdentityRow(ui: SettingsUi, model: SettingsModel) {
    // Seeded from the model once; later changes come only from the value returned by
    // onPlayerIdentity.
    var name by remember { mutableStateOf(model.playerIdentity) }
    // The click shows whatever name onPlayerIdentity returns, and the trailing Unit keeps the
    // lambda's type as () -> Unit.
    SettingRow(
        ui, SettingsRow.PLAYER_IDENTITY, name,
        explain = SettingsLines.explain(SettingsRow.PLAYER_IDENTITY),
        onClick = remember(model) { { name = model.onPlayerIdentity(); Unit } },
    )
}

// --------------------------------------------------------------------------------------
// Licence status — the ProCard.
// --------------------------------------------------------------------------------------
@Composable
internal fun ProCard(licensed: Boolean, trialDaysLeft: Int) {
    // The heading switches between licence and trial wording, and the true argument is passed as
    // Kicker's second parameter.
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
                // For example, 1 gives "Trial: 1 day left" and 3 gives "Trial: 3 days left"; zero
                // or less falls to "Trial over".
                trialDaysLeft > 0 -> "Trial: " + trialDaysLeft + " day" + (if (trialDaysLeft == 1) "" else "s") + " left"
                else -> "Trial over"
            },
            kind = if (licensed || trialDaysLeft > 0) NoticeKind.Success else NoticeKind.System,
        )
        // The progress bar and day counter appear only during an unlicensed trial with days
        // remaining.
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
                // The fill width is day over seven; for example, day 3 fills 3/7, about 43% of the
                // bar.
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
        // The feature list is fixed text, and each line gets a check mark and one line of text.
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

@Composable
internal fun HelpPane(model: SettingsModel, ui: SettingsUi, shown: Set<SettingsRow>) {
    // This scope belongs to the pane, so the focus work the Labs row launches is cancelled when
    // the pane leaves composition.
    val scope = rememberCoroutineScope()
    RowsAndAside({ HelpCard() }) {
        SettingRow(ui = ui, row = SettingsRow.HOW_TOS, value = model.howTos, explain = SettingsLines.explain(SettingsRow.HOW_TOS), onClick = { ui.leave(SettingsRow.HOW_TOS, model.onHowTos) })
        // A failed send also sets valueProblem, so the row can mark its value as a problem.
        SettingRow(ui = ui, row = SettingsRow.SEND_LOGS, value = SettingsLines.sendLogsValue(model.sendLogs), explain = SettingsLines.sendLogsNote(model.sendLogs), valueProblem = model.sendLogs == SendStatus.Failed, onClick = model.onSendLogs)
        SettingRow(ui = ui, row = SettingsRow.REFRESH_LISTS, value = SettingsLines.refreshValue(model.refreshing, model.channelsAgo), explain = SettingsLines.refreshNote(model.moviesAgo, model.showsAgo, model.overnight), onClick = model.onRefresh)
        SettingRow(ui = ui, row = SettingsRow.RESTART_APP, explain = SettingsLines.explain(SettingsRow.RESTART_APP), onClick = model.onRestartApp)
        AboutRow(ui)
        // The Labs row is added only when the caller includes it in shown.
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
    // One LabsTap per row, kept across recompositions so successive presses reach the same object.
    val tap = remember { LabsTap() }
    var hint by remember { mutableStateOf<String?>(null) }
    // Read on every composition, and used as a key so onTap is rebuilt when the labs state
    // changes.
    val alreadyOn = labsOn()
    val onTap: () -> Unit = remember(context, tap, alreadyOn) {
        {
            // Whatever aboutPressed returns becomes the hint, and null keeps the normal
            // explanation.
            hint = aboutPressed(context, tap, alreadyOn)
        }
    }
    SettingRow(
        ui = ui,
        row = SettingsRow.ABOUT,
        value = "0.1.518",
        explain = hint ?: SettingsLines.explain(SettingsRow.ABOUT),
        onClick = onTap
    )
    // Keyed on the hint text, so a new hint cancels the running wait and starts a fresh four
    // seconds; setting the same text again does not restart the wait.
    LaunchedEffect(hint) {
        val visibleHint = hint
        if (visibleHint != null) {
            // reset
            kotlinx.coroutines.delay(4000)
            // Clearing the hint changes the key, which ends this effect and brings the normal
            // explanation back.
            hint = null
        }
    }
}

// Pressing this row opens the labs dialog; closing it launches the labs action.
@Composable
private fun LabsRow(ui: SettingsUi, scope: CoroutineScope) {
    // The dialog is shown only while this flag is set, and the flag is cleared in the dialog's
    // close callback.
    var open by remember { mutableStateOf(false) }
    SettingRow(ui = ui, row = SettingsRow.LABS, explain = SettingsLines.explain(SettingsRow.LABS), onClick = { open = true })
    if (open) {
        LabsDialog({
            // The dialog is removed before the focus move is launched, so focus returns to the
            // Labs row after the close.
            open = false
            scope.launch { ui.labsRowAction() }
        })
    }
}

/** Back on the Labs row once the Labs dialog has closed. */
private suspend fun SettingsUi.labsRowAction() = focusSoon(SettingsRow.LABS)
