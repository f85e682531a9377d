package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.taldeno.gameday.settings.PickOption
import com.taldeno.gameday.settings.SettingsChoices
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import kotlinx.coroutines.launch

// SubtitlesPane lays out the subtitle and audio language rows, their pickers,
// and the translated subtitles section.
@Composable
private fun SubtitlesPane(ui: SettingsUi, tv: MtOnTv) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Preferences load from the store only on first composition; later changes go through save,
    // which keeps state and store in step.
    val prefsState = remember { mutableStateOf(TrackPrefsStore.load(context)) }
    val pickerRow = remember { mutableStateOf<SettingsRow?>(null) }
    // Remembered click handlers outlive recompositions, so they read preferences through this
    // getter at click time instead of capturing one snapshot.
    val prefs: () -> TrackPrefs = { prefsState.value }
    // Updates the shown preferences and persists them.
    fun save(next: TrackPrefs) {
        // The shown state changes first, so the rows redraw with the new value, and the same
        // object is then written to the store.
        prefsState.value = next
        TrackPrefsStore.save(context, next)
    }
    RowsAndAside({ SubtitleSampleCard(prefsState.value) }) {
        Kicker("Every movie and show starts with", first = true)
        SettingRow(
            ui, SettingsRow.SUBTITLE_LANGUAGE,
            value = prefsState.value.subtitleLabel,
            explain = SettingsLines.explain(SettingsRow.SUBTITLE_LANGUAGE),
            onClick = remember { { pickerRow.value = SettingsRow.SUBTITLE_LANGUAGE } },
        )
        SettingRow(
            ui, SettingsRow.SDH,
            explain = SettingsLines.explain(SettingsRow.SDH),
            toggle = prefsState.value.sdh,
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
            toggle = prefsState.value.pickVersion,
            onClick = remember(context) { { save(prefs().copy(pickVersion = !prefs().pickVersion)) } },
        )
        Kicker("Look")
        SettingRow(
            ui, SettingsRow.SUBTITLE_SIZE,
            value = prefsState.value.size.label,
            explain = SettingsLines.explain(SettingsRow.SUBTITLE_SIZE),
            onClick = remember(context) { { save(prefs().nextSize()) } },
        )
        SettingRow(
            ui, SettingsRow.BACKGROUND_BOX,
            explain = SettingsLines.explain(SettingsRow.BACKGROUND_BOX),
            toggle = prefsState.value.box,
            onClick = remember(context) { { save(prefs().copy(box = !prefs().box)) } },
        )
        Kicker("Translated subtitles")
        // The reference to save is remembered per context, so the translated rows get a stable
        // callback across recompositions.
        TranslatedSubsRows(ui, tv, prefsState.value, remember(context) { ::save })
    }
    val row = pickerRow.value
    if (row != null) {
        // Any other picker row is treated as the audio language picker.
        val subtitle = row == SettingsRow.SUBTITLE_LANGUAGE
        SettingsPicker(
            title = row.label,
            options = if (subtitle) SettingsChoices.subtitleOptions() else SettingsChoices.audioOptions(),
            selectedKey = if (subtitle) prefsState.value.subtitleLanguage else prefsState.value.audioLanguage,
            onPick = remember(context, subtitle) {
                { option: PickOption ->
                    save(
                        if (subtitle) SettingsChoices.withSubtitle(prefs(), option.key)
                        else SettingsChoices.withAudio(prefs(), option.key)
                    )
                }
            },
            onClose = remember(scope, ui, row) {
                {
                    // The picker closes before the follow-up runs, and the row was captured as a
                    // key of the remembered handler, so it still names the closed row.
                    pickerRow.value = null
                    // The follow-up runs in the pane's coroutine scope, so it is cancelled if the
                    // pane leaves composition.
                    scope.launch { pickerRowAction(ui, row) }
                }
            },
        )
    }
}
