/*
 * Shows subtitle files sent from a phone and lets the user control them. Inside the player, a
 * layer checks the playback position every tick, finds the cues that match it and passes them to
 * the shared overlay as media3 Cue objects. Around it sit picker rows, a row of timing nudges and
 * a tracks summary that puts the live file first. Pages outside the player use a hook to become
 * the desk's target and hear about new files. State comes in from OwnSubsDesk, and every user
 * action goes back out through a callback instead of being applied here.
 */
package com.taldeno.gameday.ui

import android.text.Layout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.tracksLine
import com.taldeno.gameday.tracks.own.OwnCue
import com.taldeno.gameday.tracks.own.OwnSub
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.OwnTiming
import com.taldeno.gameday.tracks.own.SubsShelf
import com.taldeno.gameday.tracks.own.SubsTarget
import com.taldeno.gameday.tracks.translate.SubText
import kotlinx.coroutines.delay

/**
 * Polling interval, so a cue change shows at most about 100 ms late.
 */
private const val OWN_TICK_MS = 100L

/**
 * Matched by exact string membership, so only these bare codes count as right-to-left.
 */
private val RTL = setOf("ar", "fa", "ur", "he", "yi", "ps")

/** Draws the cues of our own live subtitle file, shifted by its offset. */
@Composable
fun OwnSubtitleLayer(player: Player, own: OwnSubsDesk.State, prefs: TrackPrefs, visible: Boolean) {
    // When no file is live, the layer draws nothing and starts no polling.
    val on = own.on ?: return
    val cues = own.cues
    // Keyed on the file id, so switching files starts from an empty list and never flashes the
    // previous file's cues.
    val lines = remember(on.id) { mutableStateOf<List<OwnCue>>(emptyList()) }
    // Restarts when the offset or cue list changes, so a nudge applies on the next tick; the loop
    // is cancelled with the effect when the layer leaves composition.
    LaunchedEffect(on.id, on.offsetMs, cues) {
        while (true) {
            val now = OwnTiming.at(cues, player.currentPosition, on.offsetMs)
            // Writes only on change, so an unchanged cue set doesn't trigger recomposition every
            // 100 ms.
            if (now != lines.value) lines.value = now
            delay(OWN_TICK_MS)
        }
    }
    SubtitleOverlay(prefs, visible, lines.value) {
        // Each current line becomes a Cue tagged with the live file's language.
        lines.value.map { ownCue(it.text, on.lang) }
    }
}

/**
 * Right-to-left text is reshaped by SubText.rightToLeft and given ALIGN_NORMAL, which follows the
 * paragraph direction; the text goes through inLocale only when a language is known.
 */
fun ownCue(text: String, lang: String?): Cue {
    val rtl = lang in RTL
    val shown = if (rtl) SubText.rightToLeft(text) else text
    val builder = Cue.Builder().setText(if (lang != null) inLocale(shown, lang) else shown)
    if (rtl) builder.setTextAlignment(Layout.Alignment.ALIGN_NORMAL)
    return builder.build()
}

// --- the picker ---

internal const val OWN_ADD = "Add subtitles from your phone"
internal const val OWN_ADD_DETAIL = "Phone Buddy  ·  a .srt, .vtt, .ass or .sub file"
internal const val OWN_NOTE = "From Phone Buddy  ·  hold OK to remove"

/** Your files, each marked if live; picking one turns it on, holding OK on one removes it. */
fun ownSheetLines(state: OwnSubsDesk.State, onPick: (OwnSub) -> Unit, onRemove: (OwnSub) -> Unit): List<SheetExtra> =
    state.files.mapIndexed { i, sub ->
        SheetExtra(
            label = sub.label,
            selected = state.on?.id == sub.id,
            note = if (i == state.files.lastIndex) OWN_NOTE else null,
            onPick = { onPick(sub) },
            onHold = { onRemove(sub) },
        )
    }

// --- the timing menu ---

/** The line above the timing steps, with the current offset in words. */
internal fun ownTimingLine(sub: OwnSub): String =
    "Subtitles earlier / later  ·  ${OwnTiming.words(sub.offsetMs)}"

/** The four nudges offered in the timing row, in milliseconds. */
val OWN_STEPS = listOf(
    "5 s earlier" to -5_000L,
    "0.5 s earlier" to -500L,
    "0.5 s later" to 500L,
    "5 s later" to 5_000L,
)

/**
 * Each pill hands its signed delta to onNudge, where negative means earlier, and leaves applying
 * it to the caller.
 */
@Composable
fun OwnTimingRow(sub: OwnSub, onNudge: (Long) -> Unit, index: Int = 0) {
    Column(
        modifier = Modifier.padding(top = 6.dp),
    ) {
        Text(
            text = ownTimingLine(sub),
            color = Palette.dim,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // The extra note appears only when carried returns text for this index.
        OwnTiming.carried(index)?.let {
            Text(it, color = Palette.dim, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Pills are laid out left to right in OWN_STEPS order, from 5 s earlier to 5 s later.
            OWN_STEPS.forEach { (label, delta) ->
                Surface(
                    onClick = { onNudge(delta) },
                    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Palette.bg,
                        contentColor = Palette.text,
                        focusedContainerColor = Palette.text,
                        focusedContentColor = Palette.bg,
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
                ) {
                    Text(
                        label,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                    )
                }
            }
        }
    }
}

// --- the tracks line, with ours ahead of the film's ---

fun tracksLineWithOwn(on: OwnSub?, ownFiles: Int, text: List<TrackInfo>, audio: List<TrackInfo>): String? = when {
    // A live file always wins. Otherwise, if any own files exist, a missing line or "none in this
    // file" becomes "Subtitles: Off"; with ownFiles = 0, tracksLine's result passes through
    // unchanged, null included.
    on != null -> "Subtitles: ${on.label}"
    else -> tracksLine(text, audio).let { line ->
        if (ownFiles == 0) line
        else if (line == null || line == "Subtitles: none in this file") "Subtitles: Off" else line
    }
}

// --- pages outside the player ---

/** While a page outside the player is open, registers it as the target for subtitles sent from the phone, and reports what arrives. */
@Composable
fun PageSubsTarget(desk: OwnSubsDesk?, target: SubsTarget?, onSent: (String) -> Unit) {
    // A stable identity object, so openPage and closePage refer to the same owner across
    // recompositions.
    val owner = remember { Any() }
    // A change of desk or target disposes the old registration before the new one opens.
    DisposableEffect(desk, target) {
        if (desk != null && target != null) desk.openPage(owner, target)
        onDispose { desk?.closePage(owner) }
    }
    desk ?: return
    val st by desk.state.collectAsState()
    // Starts at the current count so only files added after this page opened are reported.
    var seen by remember { mutableIntStateOf(st.added) }
    LaunchedEffect(st.added) {
        // On first run added equals seen, so nothing is reported; later, only an increase counts.
        if (st.added <= seen) return@LaunchedEffect
        seen = st.added
        // Reports only when no film is open and the desk's target is still this page, so a file
        // meant for the player or another page is ignored; the notice stays 4000 ms and a null
        // language reaches onSent as an empty string.
        if (st.film == null && st.target == target) {
            if (st.notice.isNotEmpty()) AppNotice.show(Notice(st.notice, NoticeKind.Success), 4000L)
            onSent(st.sentLang.orEmpty())
        }
    }
}

@Composable
fun pageSubsLabel(desk: OwnSubsDesk, target: SubsTarget?): String {
    val st by desk.state.collectAsState()
    // The shelf label is used only while this page is the desk's current target; otherwise the
    // default text is shown.
    return if (target != null && st.target == target) SubsShelf.pageLabel(target, st.targetFiles) else "Add subtitles"
}
