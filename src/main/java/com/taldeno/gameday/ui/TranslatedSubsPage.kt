package com.taldeno.gameday.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.OvernightSubsWork
import com.taldeno.gameday.settings.PickOption
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.MtListOrder
import com.taldeno.gameday.tracks.translate.MtRow
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.vod.TranslateIndex
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Background work for the overnight-subtitles row; scheduling failures are swallowed.

private suspend fun loadTranslateCounts(index: TranslateIndex) = withContext(Dispatchers.IO) { index.load(); index.counts() }

/**
 * runCatching swallows any failure from scheduling, so a failed schedule never reaches the caller
 * or cancels the calling coroutine.
 */
private suspend fun scheduleOvernightSubs(context: Context): Unit = withContext(Dispatchers.IO) { runCatching { OvernightSubsWork.schedule(context) } }

/**
 * Failures are swallowed here too, so the caller cannot tell whether the overnight setting was
 * applied.
 */
private suspend fun setOvernightSubs(context: Context, on: Boolean): Unit = withContext(Dispatchers.IO) { runCatching { OvernightSubsWork.set(context, on) } }

// The "Translated subtitles" section of the Settings page: the Translate into
// picker, Languages on TV (with its picker), and the Overnight fill-in.

private const val HEAD = "#head"
private const val ALL = "#all"
private const val FOOT = "#foot"
private const val DONE = "#done"
private const val SUGGESTED = "#suggested"
// A fixed width for every language row, in dp.
private const val ROW_WIDTH = 760

// The languages and the installed models, re-read whenever TranslatedSubs reports a change.
@Composable
fun rememberMtOnTv(): MtOnTv? {
    val context = LocalContext.current
    val changes by TranslatedSubs.changes.collectAsState()
    val state = remember { mutableStateOf<MtOnTv?>(null) }
    LaunchedEffect(changes) {
        state.value = withContext(Dispatchers.IO) { loadMtOnTv(context) }
    }
    return state.value
}

// The two picker rows, the Overnight fill-in, and their dialogs.
@Composable
fun TranslatedSubsRows(
    ui: SettingsUi,
    tv: MtOnTv?,
    prefs: TrackPrefs,
    onPrefs: (TrackPrefs) -> Unit,
) {
    val showLanguages = remember { mutableStateOf(false) }
    val showTranslate = remember { mutableStateOf(false) }
    val languages = tv?.languages ?: emptyList()
    val installed = tv?.installed ?: emptyMap()
    // Translate into offers only languages already on the TV, not the whole catalogue.
    val installedLanguages = languages.filter { it.code in installed }
    val target = installedLanguages.find { it.code == prefs.translateTo }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The language whose explainer dialog is showing.
    val choosing = remember { mutableStateOf<MtLanguage?>(null) }
    SettingRow(
        ui,
        SettingsRow.TRANSLATE_INTO,
        target?.name ?: "Off",
        SettingsLines.explain(SettingsRow.TRANSLATE_INTO),
    ) {
        showTranslate.value = true
    }
    SettingRow(
        ui,
        SettingsRow.LANGUAGES_ON_TV,
        tv?.let { SettingsLines.languagesOnTvValue(it.installed.size, it.languages.size) },
        SettingsLines.explain(SettingsRow.LANGUAGES_ON_TV),
    ) {
        showLanguages.value = true
    }
    // Overnight translation only applies once a language is on the TV.
    if (installedLanguages.isNotEmpty()) OvernightRow(ui)

    if (showTranslate.value) {
        val options = buildList {
            add(PickOption(null, "Off"))
            installedLanguages.forEach { add(PickOption(it.code, it.name)) }
        }
        SettingsPicker(
            "Translate English into",
            options,
            prefs.translateTo,
            onPick = { option ->
                if (option.key == "#more") {
                    showLanguages.value = true
                } else {
                    val next = prefs.copy(translateTo = option.key)
                    onPrefs(next)
                    // Let the change take effect in the background.
                    scope.launch(Dispatchers.IO) { TranslatedSubs.refreshViewer(context) }
                    // Some choices get an explainer of what happens next.
                    if (shouldExplainChoice(context, prefs.translateTo, next.translateTo)) {
                        choosing.value = installedLanguages.find { it.code == next.translateTo }
                    }
                }
            },
            onDismiss = {
                showTranslate.value = false
                // Return focus to the row unless another dialog took over.
                if (!showLanguages.value && choosing.value == null) {
                    scope.launch { ui.focusSoon(SettingsRow.TRANSLATE_INTO) }
                }
            },
            more = "Download more languages",
        )
    }

    if (showLanguages.value) {
        TranslatedSubsDialog(prefs.subtitleLanguage) {
            showLanguages.value = false
            scope.launch { ui.focusSoon(SettingsRow.LANGUAGES_ON_TV) }
        }
    }

    choosing.value?.let { language ->
        TranslateExplainerDialog(
            language,
            onDismiss = {
                choosing.value = null
                scope.launch { ui.focusSoon(SettingsRow.TRANSLATE_INTO) }
            },
        ) { explainerWatchIn() }
    }
}

// The Overnight switch, with a note counting titles and how many are ready.
@Composable
private fun OvernightRow(ui: SettingsUi) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val on = remember { mutableStateOf(OvernightSubsWork.setting(context) != false) }
    // Per-title translation progress, cached on disk.
    val file = remember { File(context.cacheDir, "translate_titles.json") }
    val index = remember { TranslateIndex.shared(file) }
    val tick by index.version.collectAsState()
    val counts = remember { mutableStateOf<TranslateIndex.Counts?>(null) }
    LaunchedEffect(tick) {
        counts.value = loadTranslateCounts(index)
    }
    // A background refresh, once when the row enters composition.
    LaunchedEffect(Unit) {
        scheduleOvernightSubs(context)
    }
    SettingRow(
        ui,
        SettingsRow.OVERNIGHT,
        explain =
            SettingsLines.overnightNote(
                counts.value?.let { it.movies + it.shows },
                counts.value?.ready,
            ),
        switchOn = on.value,
    ) {
        on.value = !on.value
        val next = on.value
        scope.launch { setOvernightSubs(context, next) }
    }
}

// The Languages on TV dialog: every language, suggested ones first.
@Composable
private fun TranslatedSubsDialog(
    subtitleLanguage: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val tv = rememberMtOnTv()
    val downloads = TranslatedSubs.downloads.collectAsState()
    // A language awaiting a confirming press, cleared after a few seconds.
    val confirming = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(confirming.value) {
        if (confirming.value != null) {
            delay(4000)
            confirming.value = null
        }
    }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val requesters = remember { HashMap<String, FocusRequester>() }
    val systemCodes =
        remember(tv != null) {
            tv?.let { onTv ->
                val locale = Locale.getDefault()
                val catalogue = onTv.languages.map { it.code }.toSet()
                MtListOrder.suggested(
                    onTv.languages,
                    MtListOrder.codeFor(locale.language, locale.script, locale.country, catalogue),
                    subtitleLanguage,
                    onTv.installed.keys,
                )
            } ?: emptyList()
        }
    val languages = tv?.languages ?: emptyList()
    val rows = remember(languages, systemCodes) { MtListOrder.rows(languages, systemCodes) }
    // The lazy list keys: headings around the suggested and remaining groups, then a key per language.
    val items = remember(rows) { buildList {
        add(HEAD)
        rows.forEachIndexed { position, row ->
            if (row.suggested && position == 0) add(SUGGESTED)
            if (!row.suggested && position > 0 && rows[position - 1].suggested) add(ALL)
            add(row.lang.code)
        }
        add(DONE)
        add(FOOT)
    } }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        TranslatedSubsDialogContent(
            listState,
            tv,
            languages,
            rows,
            downloads,
            requesters,
            scope,
            items,
            context,
            onDismiss,
            confirming,
        )
    }

    // Once rows exist, focus the first language row.
    LaunchedEffect(rows.isNotEmpty()) {
        if (rows.isEmpty()) return@LaunchedEffect
        delay(100)
        focusRow(items, listState, requesters, rows.first().lang.code)
    }
}

private fun requesterFor(
    requesters: HashMap<String, FocusRequester>,
    item: String,
) = requesters.getOrPut(item) { FocusRequester() }

// Scroll the item into view when it is not visible, keeping the item above it in
// sight, then focus it.
internal suspend fun focusRow(
    items: List<String>,
    listState: LazyListState,
    requesters: HashMap<String, FocusRequester>,
    item: String,
) {
    val position = items.indexOf(item).takeIf { it >= 0 } ?: return
    val visible = listState.layoutInfo.visibleItemsInfo.any { it.key == item }
    if (!visible) listState.scrollToItem((position - 1).coerceAtLeast(0))
    requestSoon(requesterFor(requesters, item))
}

// A small heading between groups of the language list.
@Composable
internal fun ListHeading(heading: String) {
    Text(
        text = heading,
        // Space above the heading.
        modifier = Modifier.padding(top = 6.dp),
        color = Palette.dim,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// One language: its label on the left, its status on the right.
@Composable
internal fun LanguageRow(
    lang: MtLanguage,
    row: MtRow,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.width(ROW_WIDTH.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors =
            ClickableSurfaceDefaults.colors(
                containerColor = Palette.card,
                contentColor = Palette.text,
                focusedContainerColor = Palette.text,
                focusedContentColor = Palette.bg,
            ),
        // A slight grow on focus.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                labelText(lang),
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                row.status,
                color = if (row.problem) Palette.error else LocalContentColor.current,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}

// The label, with its native-name part tagged with the language's own locale.
private fun labelText(lang: MtLanguage): AnnotatedString {
    val label = lang.label
    val native = lang.native
    val text =
        buildAnnotatedString {
            append(label)
            val at = label.lastIndexOf(native)
            if (at > 0) {
                addStyle(
                    SpanStyle(
                        localeList = LocaleList(lang.code),
                    ),
                    at,
                    at + native.length,
                )
            }
        }
    return text
}
