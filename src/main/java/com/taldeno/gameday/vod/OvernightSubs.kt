package com.taldeno.gameday.vod

import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.Quality
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.tracks.TrackPrefs
import java.time.LocalTime
import java.time.ZonedDateTime

// Pure decision functions for the overnight check of whether a title's
// English subtitles exist in the current file or any other saved copy.
object OvernightSubs {
    const val OFF_UNTIL = "subs_overnight_off_until"

    const val START_HOUR = 1
    const val END_HOUR = 6

    // Gap between passes, scaled between MIN and MAX minutes.
    const val MIN_GAP_MIN = 3
    const val MAX_GAP_MIN = 5

    // A stream started less than this long ago holds the pass back.
    const val STREAM_GAP_MS = 10 * 60 * 1000L

    // Most titles one queue holds.
    const val QUEUE_MAX = 200

    // Persisted state.
    const val PREF = "subs_overnight"
    const val SUMMARY = "subs_overnight_summary"
    const val SUMMARY_AT = "subs_overnight_summary_at"
    const val TOTAL = "subs_overnight_total"

    fun enabled(setting: Boolean?, anyLanguage: Boolean): Boolean =
        anyLanguage && (setting ?: true) // unset counts as on

    fun inWindow(t: LocalTime): Boolean =
        !t.isBefore(LocalTime.of(START_HOUR, 0)) && t.isBefore(LocalTime.of(END_HOUR, 0))

    // The first following start of the window.
    fun nextWindow(now: ZonedDateTime): ZonedDateTime {
        val today = now.toLocalDate().atTime(START_HOUR, 0).atZone(now.zone)
        // At exactly 01:00 today is not ahead, so the result is tomorrow's 01:00, never the
        // present instant.
        return if (now.isBefore(today)) today else today.plusDays(1)
    }

    // Delay in ms until the next pass: a gap of MIN..MAX minutes (scaled by
    // `d`, clamped to 0..1), counted from `lastMs` when that lies ahead,
    // otherwise from now, or from the next window's start when either end
    // of the gap falls outside the window.
    fun nextDelayMs(now: ZonedDateTime, d: Double, lastMs: Long = 0L): Long {
        val e = d.coerceIn(0.0, 1.0)
        val nowMs = now.toInstant().toEpochMilli()
        // Worked number: d = 0.5 gives (3 + 2 × 0.5) × 60000 = 240000 ms, four minutes.
        val slot = ((MIN_GAP_MIN + (MAX_GAP_MIN - MIN_GAP_MIN) * e) * 60_000).toLong()
        // A start still in the future: the gap follows it.
        if (lastMs > nowMs) return lastMs + slot - nowMs
        val inNow = inWindow(now.toLocalTime())
        // The end of the gap is tested by local time alone, so a gap that crossed midnight into a
        // later window would still count; at 05:57 a 4-minute gap ends at 06:01 and the pass moves
        // to the next night.
        val endsInWindow = inWindow(now.plusNanos(slot * 1_000_000).toLocalTime())
        val startMs = if (inNow && endsInWindow) nowMs
            else nextWindow(now).toInstant().toEpochMilli()
        return startMs + slot - nowMs
    }

    // Sleep till the next night's window.
    fun backOffUntil(now: ZonedDateTime): Long =
        nextWindow(now).toInstant().toEpochMilli()

    // Why the next pass cannot fire now, or null when it can: disabled, out
    // of window, backing off, the app is open, a stream started recently,
    // or the provider is paused.
    fun busy(
        nowMs: Long,
        nowLocal: LocalTime,
        enabled: Boolean,
        appOpen: Boolean,
        lastStreamMs: Long,
        providerPaused: Boolean,
        offUntilMs: Long,
    ): String? = when {
        !enabled -> "off"
        !inWindow(nowLocal) -> "outside the night window"
        // Checked after the window test, so outside the window the reason reported is the window,
        // not the back-off.
        offUntilMs > nowMs -> "backing off for the night"
        appOpen -> "the app is open"
        // Future-dated stamps don't count as a recent stream.
        lastStreamMs > 0 && nowMs - lastStreamMs in 0 until STREAM_GAP_MS ->
            "a stream started ${(nowMs - lastStreamMs) / 60_000} min ago"
        providerPaused -> "the provider is paused"
        else -> null
    }

    // What one pass works through: unanswered, distinct titles, ordered by
    // source and then by listing order, at most QUEUE_MAX of them.
    fun order(titles: List<QueueTitle>, answered: (QueueTitle) -> Boolean): List<QueueTitle> {
        val seen = HashSet<String>()
        // Indexes are taken before filtering, so ties within one source keep their original
        // listing position.
        return titles.withIndex().filterNot { answered(it.value) }
            .filter { seen.add("${it.value.kind}|${it.value.titleKey}") }
            .sortedWith(compareBy({ it.value.source.ordinal }, { it.index }))
            .map { it.value }
            .take(QUEUE_MAX)
    }

    // One title, one answer. The current file is probed first; other saved
    // copies follow only while the current file lacks the text, stopping at
    // the first copy with English text and the title's audio language.
    suspend fun check(
        t: QueueTitle,
        probe: suspend (QueueFile) -> FileTracks?,
        stopped: () -> Boolean,
    ): TitleCheck {
        val current = copyOf(t, t.current)
        // Without tracks for the current file nothing can be decided, and no other copy is tried.
        val curProbe = probe(t.current) ?: return TitleCheck.Unknown
        val audio = t.audio
            ?: SubtitleVersions.audioLanguage(null, TrackPrefs(), curProbe, current)
        val others = mutableListOf<Pair<VodCopy, FileTracks?>>()
        // The current file settles it on its own: no other copy is probed.
        if (!TranslateCheck.lacks(curProbe)) {
            return TranslateCheck.decide(current, curProbe, others, audio)
        }
        for (f in t.others) {
            if (stopped()) break
            // A copy that cannot be probed ends the loop; it and every copy after it are recorded
            // without tracks.
            val tracks = probe(f) ?: run { others += copyOf(t, f) to null; null } ?: break
            others += copyOf(t, f) to tracks
            if (TranslateCheck.englishText(tracks) &&
                audio != null && tracks.audio.any { !it.commentary && it.lang == audio }
            ) break
        }
        // Copies left unprobed count as misses.
        for (f in t.others.drop(others.size)) others += copyOf(t, f) to null
        return TranslateCheck.decide(current, curProbe, others, audio)
    }

    fun copyOf(t: QueueTitle, f: QueueFile) = VodCopy(
        VodItem(
            kind = t.kind, id = f.id, name = t.name,
            ext = f.ext,
        ),
        Lang.of(f.lang),
        Quality.entries.firstOrNull { it.name == f.quality } ?: Quality.HD,
        f.variant, special = false, name = t.name, norm = Text.norm(t.name), year = null,
    )

    // One log line per checked title.
    fun logLine(t: QueueTitle, check: TitleCheck, files: Int): String {
        val key = t.current.key
        val from = t.source.name.lowercase()
        val what = when (check) {
            TitleCheck.Works -> "yes"
            is TitleCheck.Elsewhere -> "yes, in ${check.release}"
            TitleCheck.Likely -> "maybe (subtitles name no language)"
            is TitleCheck.Cant -> "no (${check.why.name.lowercase()})"
            TitleCheck.Unknown -> "not settled"
        }
        // Worked example: files = 1 gives "in 1 file", anything else "in N files".
        return "SUBS NIGHT $key ($from): $what in $files file${if (files == 1) "" else "s"}"
    }
}
