package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.taldeno.gameday.settings.SettingsChoices
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import kotlinx.coroutines.launch

@Composable
private fun MoviesPane(model: SettingsModel, ui: SettingsUi) {
    val scope = rememberCoroutineScope()
    // Row whose choice picker is open, or null when no picker is shown
    val pickerRow = remember { mutableStateOf<SettingsRow?>(null) }
    // prefs is read once per recomposition, so each update passes a modified copy of this snapshot
    // to onVersionPrefs.
    val prefs = model.versionPrefs
    RowsAndAside {
        Kicker("Browsing", true)
        SettingRow(
            ui, SettingsRow.TITLES_SHOWN,
            value = if (model.allLanguages) "All languages" else "English only",
            note = SettingsLines.titlesShownNote(model.allLanguages),
            onFlip = model.onToggleLanguages,
        )

        Kicker("When a title starts")
        SettingRow(ui, SettingsRow.VOD_LANGUAGE, prefs.languageLabel,
            SettingsLines.explain(SettingsRow.VOD_LANGUAGE),
            onFlip = { pickerRow.value = SettingsRow.VOD_LANGUAGE })
        SettingRow(ui, SettingsRow.VOD_SECOND, prefs.secondLabel,
            SettingsLines.explain(SettingsRow.VOD_SECOND),
            onFlip = { pickerRow.value = SettingsRow.VOD_SECOND })
        SettingRow(
            ui, SettingsRow.VIDEO_QUALITY,
            value = prefs.quality.label,
            note = SettingsLines.explain(SettingsRow.VIDEO_QUALITY),
            onFlip = { model.onVersionPrefs(prefs.nextQuality()) },
        )
    }

    // Only one picker shows at a time; pickerRow decides which row it edits, and the second flag
    // chooses the title, options, selection and update for that row.
    pickerRow.value?.let { which ->
        val second = which == SettingsRow.VOD_SECOND
        SettingsPicker(
            title = if (second) "Second choice" else "Language",
            options = if (second) SettingsChoices.secondOptions(prefs) else SettingsChoices.vodLanguageOptions(),
            selectedKey = if (second) prefs.second else prefs.language,
            onPick = { o ->
                model.onVersionPrefs(
                    if (second) SettingsChoices.withSecond(prefs, o.key)
                    else SettingsChoices.withLanguage(prefs, o.key ?: prefs.language),
                )
            },
            // Close the picker first, then hand the row back to the UI asynchronously
            onDismiss = { pickerRow.value = null; scope.launch { launchSettingsPick(ui, which) } },
        )
    }
}
