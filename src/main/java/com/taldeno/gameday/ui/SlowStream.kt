package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.match.Quality
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.ChannelKeys
import kotlinx.coroutines.delay
import java.net.URI
import java.util.Locale

// Tier assumed for a name that states no quality.
private const val UNSAID_TIER = 1

// Kilobits per second as megabits, one decimal.
fun mbit(kbps: Long): String = String.format(Locale.US, "%.1f", kbps / 1000.0)

// Text for the slow-stream dialog. [lowerTried] adds a line saying the lower-quality copy was slow too.
fun slowStreamText(
    window: RateWindow?,
    what: String,
    lowerTried: Boolean = false,
    net: NetResult? = null,
    next: String = "OK to retry, Back to leave",
): String {
    val detail = window?.let { w ->
        val got = w.arrivingKbps
        val need = w.neededKbps
        // Figures are shown only when both are known and the need exceeds what arrives, so the
        // line never claims a shortfall the numbers don't show.
        if (got != null && need != null && need > got) {
            "\n${mbit(got)} Mbit/s arriving, $what needs ${mbit(need)}."
        } else ""
    } ?: ""
    val tried = if (lowerTried) "\nIts lower-quality copy was too slow as well." else ""
    val advice = when (net?.kind) {
        NetResult.Kind.SLOW -> "Your internet connection looks slow right now. Restarting your router and Fire TV often fixes this."
        NetResult.Kind.FINE -> "Your internet looks fine. Your provider's server is sending slowly, often at busy times."
        else -> "Restarting your router and Fire TV often fixes this. If other apps are fine, your provider may be busy."
    }
    return "Video is arriving slower than it plays.$detail$tried\n$advice\n$next"
}

// Text for when nothing arrives at all. The advice depends on what the network check found.
fun silentText(net: NetResult?, next: String = "OK to retry, Back to leave"): String {
    val advice = when (net?.kind) {
        NetResult.Kind.SLOW -> "Your internet connection looks slow or down right now. Restarting your router and Fire TV often fixes this."
        NetResult.Kind.FINE -> "Your internet is working. Your provider's server isn't sending video right now: it's on their side."
        else -> "Restarting your router and Fire TV often fixes this. If other apps play, your provider's server isn't sending right now."
    }
    return "Nothing is arriving from your provider.\n$advice\n$next"
}

// One measurement for the log: arriving and needed rate, the ratio in words, the span and any buffering.
fun rateLog(w: RateWindow): String {
    val got = w.arrivingKbps ?: "?"
    val need = w.neededKbps ?: "?"
    val says = ratioWords(w.ratio)
    // Whole seconds, truncated: 4,900 ms shows as 4 s.
    val span = w.ms / 1000
    val buffering = if (w.bufferingMs > 0) ", ${w.bufferingMs / 1000} s buffering" else ""
    return "RATE $got kbps arriving, $need kbps needed ($says) over $span s$buffering"
}

// The verdict for the log, with the figures it rests on and what happens [next].
fun verdictLog(v: RateVerdict, next: String): String {
    // Without a window there are no figures to quote, whatever the verdict kind.
    val w = v.window ?: return "RATE verdict unknown: nothing has arrived yet, $next"
    val got = w.arrivingKbps ?: "?"
    val need = w.neededKbps ?: "?"
    val says = ratioWords(w.ratio)
    val span = w.ms / 1000
    val detail = "$got kbps arriving, needs $need ($says) over $span s"
    return when (v.kind) {
        RateVerdict.Kind.SLOW ->
            "RATE verdict SLOW: $detail: arriving slower than it plays, $next"
        RateVerdict.Kind.FINE ->
            "RATE verdict fine: $detail: not a slow line, $next"
        RateVerdict.Kind.STALLED ->
            "RATE verdict stalled: $detail, but next to nothing in the last 5 s: a connection that stopped, $next"
        RateVerdict.Kind.UNKNOWN ->
            "RATE verdict unknown: $detail, too little to tell, $next"
    }
}

/**
 * Ratio as a fraction of real time, two decimals: 0.85 means 0.85 seconds of media arrive per
 * second.
 */
private fun ratioWords(r: Double?): String =
    if (r != null) String.format(Locale.US, "%.2f of real time", r) else "ratio unknown"

// The lowest-tier copy below what is playing. [skip] lets the caller refuse copies it does not want.
fun <T> lowerCopy(playing: T, copies: List<T>, name: (T) -> String, skip: (T) -> Boolean = { false }): T? {
    // A playing name with no stated quality is taken as tier 1. Candidates with no stated tier are
    // dropped, and only strictly lower tiers qualify.
    val at = Quality.tier(Text.norm(name(playing))) ?: UNSAID_TIER
    return copies.filter { it != playing && !skip(it) }
        .mapNotNull { c -> Quality.tier(Text.norm(name(c)))?.takeIf { it < at }?.let { c to it } }
        .minByOrNull { it.second }?.first
}

// The fallback after a stream was too slow: a lower-quality copy of the same channel if there is one,
// otherwise any lower-quality stream the caller can hand over to.
fun lowerStream(names: List<String>, countries: List<String>, from: Int, canHandOver: (Int) -> Boolean = { true }): Int? {
    // An index outside the list has no fallback.
    if (from !in names.indices) return null
    // A missing country is read as an empty string, so names without one still group by name
    // alone.
    val key = sameChannel(names[from], countries.getOrElse(from) { "" })
    val others = names.indices.filter { it != from && canHandOver(it) }
    val sameKey = others
        .filter { same -> sameChannel(names[same], countries.getOrElse(same) { "" }) == key }
    // The same channel is tried first. Only when it has no lower copy does any lower stream of
    // another channel count.
    return lowerCopy(from, listOf(from) + sameKey, { names[it] })
        ?: lowerCopy(from, listOf(from) + others, { names[it] })
}

// True when two stream urls are answered by the same host. Also true when either host cannot be read.
fun sameServer(a: String?, b: String?): Boolean {
    // A url that is null or has no readable host counts as the same server, so callers treat an
    // unknown host as no different server to try.
    val ha = a?.let { runCatching { URI(it).host }.getOrNull() } ?: return true
    val hb = b?.let { runCatching { URI(it).host }.getOrNull() } ?: return true
    return ha.equals(hb, ignoreCase = true)
}

fun sameChannel(name: String, country: String): String =
    ChannelKeys.key(Names.strip(name).body, country).compact

// Measures, from the player itself, whether this copy arrives at least as fast as it plays.
// [key] is the playing stream: the meter is rebuilt when it changes.
@Composable
internal fun rememberRateWatch(player: ExoPlayer, key: Any, bytes: () -> Long, label: () -> String): RateWatch {
    val watch = remember { RateWatch() }
    // The loop outlives recompositions, so it reads the latest callbacks through these rather than
    // the ones captured at launch.
    val bytesNow by rememberUpdatedState(bytes)
    val labelNow by rememberUpdatedState(label)
    // Keyed on player and stream, so a new stream restarts the loop with a fresh meter, cleared
    // format rate and zero played time.
    LaunchedEffect(player, key) {
        var first = true
        val meter = RateMeter().also { watch.meter = it }
        watch.formatKbps = null
        watch.playedMs = 0L
        while (true) {
            delay(1000L)
            // Played time grows only while the player is actually playing, in whole seconds.
            if (player.isPlaying) watch.playedMs += 1000
            watch.formatKbps = formatKbps(player.videoFormat, player.audioFormat)
            val s = RateSample(
                at = SystemClock.uptimeMillis(),
                bytes = bytesNow(),
                bufferedMs = player.bufferedPosition,
                loading = player.isLoading,
                // STATE_BUFFERING with playWhenReady is playback waiting on the network.
                buffering = player.playbackState == Player.STATE_BUFFERING && player.playWhenReady,
            )
            val w = meter.add(s, watch.formatKbps)
            if (w != null) {
                // Log the first reading, then only readings that show buffering or a slow line.
                if (first || w.bufferingMs > 0 || w.slow) YagiLog.i("YagiPlay", "${rateLog(w)}  ${labelNow()}")
                // Cleared only once a window exists, so the first reading that is logged is the
                // first full window, not the first tick.
                first = false
            }
        }
    }
    return watch
}

fun formatKbps(video: Format?, audio: Format?): Long? {
    // Without a known video bitrate there is no needed rate; audio alone never counts. Example:
    // video 4,800,000 and audio 128,000 bits/s give 4928 kbps.
    val v = video?.bitrate?.takeIf { it > 0 } ?: return null
    return (v + (audio?.bitrate?.takeIf { it > 0 } ?: 0)) / 1000L
}
