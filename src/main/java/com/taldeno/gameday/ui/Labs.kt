/*
 * Gates and drives a hidden Labs screen and its translator speed test. labsOn reads the stored
 * on/off setting once and caches it in LabsState.on, and aboutPressed and the Hide Labs button
 * write both the stored setting and that cache, so they stay in step. LabsDialog loads the
 * downloaded languages, lets the user cycle through them, and runs TranslatedSubs.speedTest in a
 * coroutine, showing progress text in step and the outcome through SpeedResults. One running flag
 * blocks all three buttons while a test is under way.
 */
package com.taldeno.gameday.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.tracks.translate.LabsPrefs
import com.taldeno.gameday.tracks.translate.LabsTap
import com.taldeno.gameday.tracks.translate.MtEngine
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException

// Labs: a hidden screen for unfinished tests, switched on by tapping About. Its first test is a speed test of the
// subtitle translator on this TV: how fast it goes and how much memory it takes.
@Composable
fun labsOn(): Boolean {
    val context = LocalContext.current
    // The stored preference is read only while LabsState.on is null; after that the cached value
    // is returned, and it is what aboutPressed and Hide Labs overwrite.
    var on = LabsState.on
    if (on == null) {
        on = TranslatedSubs.labsOn(context)
        LabsState.on = on
    }
    return on
}

private const val LABS_ON = "Labs is on: it's the row below."

// Returns the line to show after a press of About, or null to show nothing. `on` tells whether Labs is already on.
fun aboutPressed(context: Context, tap: LabsTap, on: Boolean): String? {
    // Once Labs is on, every press just repeats the message and the tap counter is never touched.
    if (on) return LABS_ON
    // press gets the monotonic uptime clock, so changes to the wall clock can't affect the tap
    // timing; on true the flag is saved and cached in the same step.
    if (tap.press(SystemClock.uptimeMillis())) {
        LabsPrefs.set(TranslatedSubs.prefs(context), true)
        LabsState.on = true
        YagiLog.i("YagiMt", "Labs on")
        return LABS_ON
    }
    // A countdown shows only when three or fewer presses remain: left = 5 gives null, and left = 3
    // gives "3 more for Labs".
    return if (tap.left <= 3) "${tap.left} more for Labs" else null
}

@Composable
fun LabsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The downloaded languages, reloaded off the main thread whenever the translator reports a change.
    val changes by TranslatedSubs.changes.collectAsState()
    var langs by remember { mutableStateOf<List<MtLanguage>?>(null) }
    // Keyed on changes, so each new value restarts the effect and cancels a load still in
    // progress.
    LaunchedEffect(changes) { langs = withContext(Dispatchers.IO) { TranslatedSubs.ready(context) } }
    // langs stays null until the first load ends; orEmpty treats that as no languages here, while
    // the check further down can still tell "not loaded yet" from "none downloaded".
    val list = langs.orEmpty()
    var picked by remember { mutableStateOf<String?>(null) }
    // Only a code is remembered. If that language disappears after a reload, the first one is used
    // instead, and an empty list leaves lang null.
    val lang = list.find { it.code == picked } ?: list.firstOrNull()

    var step by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<TranslatedSubs.SpeedResult?>(null) }
    var running by remember { mutableStateOf(false) }
    // Why the last speed test failed, if it did.
    var aborted by remember { mutableStateOf<String?>(null) }
    val lead = remember { FocusRequester() }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 24.dp),
        ) {
            Text("Labs", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("Tests that aren't finished. They may be slow, or change.", color = Palette.dim, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))

            Text("Translator speed test", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Translates 60 sample lines on this TV into a language you've downloaded (Settings › Subtitles & audio), and shows " +
                    "how fast it went and the memory it took.",
                color = Palette.dim, fontSize = 13.sp,
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The click handler below repeats these conditions, so a press that arrives while
                // they hold does nothing.
                SettingButton(
                    "Language:  ${lang?.label ?: "none downloaded"}",
                    330,
                    lang == null || running || list.size < 2,
                    Modifier.focusRequester(lead),
                ) {
                    // Steps to the next language and wraps: with three languages and lang at index
                    // 2, (2 + 1) % 3 = 0. Clearing result hides numbers that belong to the old
                    // language.
                    if (!running && list.size >= 2 && lang != null) { picked = list[(list.indexOf(lang) + 1) % list.size].code; result = null }
                }
                SettingButton(if (running) "Testing…" else "Speed test", 200, lang == null || running) {
                    if (lang != null && !running) {
                        // Resetting before the launch clears the old error and numbers and
                        // switches the label to "Testing…" at once.
                        running = true; aborted = null; result = null
                        // This scope comes from rememberCoroutineScope and is cancelled when the
                        // dialog leaves composition, which also stops a running test.
                        scope.launch {
                            try {
                                // Only the sample loading runs on the IO dispatcher; speedTest
                                // runs in the dialog's scope and sends progress text into step
                                // through the callback.
                                val lines = withContext(Dispatchers.IO) { TranslatedSubs.sampleLines(context) }
                                result = TranslatedSubs.speedTest(context, lang, lines) { step = it }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so closing the dialog isn't reported or
                                // logged as a failed test.
                                throw e
                            } catch (e: Throwable) {
                                // Exceptions without a message fall back to the class name, so
                                // aborted is never null after a failure.
                                aborted = e.message ?: e.javaClass.simpleName
                                YagiLog.w("YagiMt", "MT SPEEDTEST failed lang=${lang.code}: $aborted (chrome ${MtEngine.chromeVersion()})")
                            } finally { running = false; step = null }
                        }
                    }
                }
                // Disabled during a test. Hiding writes false to both the preference and the cache
                // before closing, so labsOn reports off afterwards.
                SettingButton("Hide Labs", 200, running) {
                    if (!running) {
                        LabsPrefs.set(TranslatedSubs.prefs(context), false)
                        LabsState.on = false
                        YagiLog.i("YagiMt", "Labs off")
                        onDismiss()
                    }
                }
            }
            // Shown only after a load has finished with no languages, not while the first load is
            // still pending.
            if (langs != null && list.isEmpty()) {
                Text(
                    "No language is on this TV yet: download one in Settings › Subtitles & audio.",
                    color = Palette.dim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }
            step?.let { Text(it, color = Palette.text, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
            aborted?.let {
                Text("The speed test didn't finish: $it", color = Palette.error, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                Text("WebView (Chrome) ${MtEngine.chromeVersion().ifEmpty { "unknown" }}", color = Palette.dim, fontSize = 13.sp)
            }
            // The name is looked up by the result's own code. If that language is no longer in the
            // list, SpeedResults falls back to the raw code.
            result?.let { r -> SpeedResults(r, list.find { it.code == r.lang }) }
        }
    }

    // requestFocus throws if the requester isn't attached yet. The delay and runCatching keep an
    // early or failed request from crashing the dialog.
    LaunchedEffect(Unit) { delay(100); runCatching { lead.requestFocus() } }
}

@Composable
private fun SpeedResults(r: TranslatedSubs.SpeedResult, lang: MtLanguage?) {
    Spacer(Modifier.height(12.dp))
    // Locale.ROOT keeps a '.' decimal point whatever the TV's locale: ms = 12345 prints as "12.3
    // s".
    Text(
        "${lang?.name ?: r.lang}: ${r.lines} lines in ${"%.1f".format(Locale.ROOT, r.ms / 1000.0)} s, ${"%.1f".format(Locale.ROOT, r.linesPerSecond)} lines a second",
        color = Palette.accent, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
    )
    Text(
        "First line: ${r.firstLineMs} ms after asking   ·   Translator start: ${r.started.ms} ms (engine ${r.started.wasmMs}, model ${r.started.modelMs})" +
            "   ·   engine time ${r.engineMs} ms of ${r.ms}",
        color = Palette.text, fontSize = 13.sp,
    )
    Text(
        "Memory: translator heap ${r.heapMb} MB   ·   TV free ${r.freeBeforeMb} MB before, lowest ${r.freeLowestMb} MB, of ${r.totalMb} MB" +
            "   ·   WebView Chrome ${r.started.chrome.ifEmpty { "?" }}, SIMD ${if (r.started.simd) "yes" else "no"}",
        color = Palette.text, fontSize = 13.sp,
    )
    Spacer(Modifier.height(10.dp))
    // Each sample is a pair of source line and translated line, shown side by side.
    r.samples.forEach { (src, out) ->
        Row(Modifier.padding(vertical = 2.dp)) {
            Text(src, color = Palette.dim, fontSize = 13.sp, modifier = Modifier.width(380.dp))
            Spacer(Modifier.width(16.dp))
            Text(
                out, color = Palette.text, fontSize = 15.sp, modifier = Modifier.weight(1f),
                textAlign = if (lang?.rtl == true) TextAlign.End else TextAlign.Start,
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    Text("The same numbers are in Send logs (YagiMt).", color = Palette.dim, fontSize = 12.sp)
}
