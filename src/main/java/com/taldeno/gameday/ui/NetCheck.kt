/*
 * Times one request to the site and wraps the outcome as a NetResult to attach to a SlowCard.
 * NetCheckFor runs the check on the IO dispatcher inside an effect, logs it, and passes a copy of
 * the card with net set to onResult. netCheck reports SLOW above 3,000 ms or on any failure.
 */
package com.taldeno.gameday.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.diag.YagiLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What a quick check of the viewer's own internet found: it tells the slow cards whose side the trouble is on. */
data class NetResult(val kind: Kind, val ms: Long?) {
    enum class Kind { SLOW, FINE }
}

/** Answers slower than this count as a slow connection. */
private const val SLOW_MS = 3_000L

/**
 * While [card] is up without a network result, checks the connection to our own site once and hands
 * the card back with [SlowCard.net] filled.
 */
@Composable
fun NetCheckFor(card: SlowCard?, label: () -> String, onResult: (SlowCard) -> Unit) {
    // Updated-state wrappers let the running effect call the latest label and onResult without
    // restarting.
    val title by rememberUpdatedState(label)
    val done by rememberUpdatedState(onResult)
    // Keyed on the card without its result, so filling the result does not check again.
    LaunchedEffect(card?.copy(net = null)) {
        val shown = card ?: return@LaunchedEffect
        if (shown.net != null) return@LaunchedEffect
        val net = withContext(Dispatchers.IO) { netCheck() }
        YagiLog.i("YagiPlay", "NET CHECK ${net.kind} in ${net.ms ?: "-"} ms  ${title()}")
        done(shown.copy(net = net))
    }
}

/** Times one request to our own site; no answer at all counts as slow. */
private fun netCheck(): NetResult {
    // Uptime is a monotonic clock, so a wall-clock change during the request does not skew the
    // timing.
    val start = SystemClock.uptimeMillis()
    return runCatching {
        Http.site.newCall(Http.request(Updates.SITE, Http.siteAgent).build()).execute().use { it.body?.bytes() }
        val ms = SystemClock.uptimeMillis() - start
        // The elapsed time includes reading the whole body. The comparison is strict: exactly
        // 3,000 ms is FINE, and 3,001 ms is SLOW.
        NetResult(if (ms > SLOW_MS) NetResult.Kind.SLOW else NetResult.Kind.FINE, ms)
    }.getOrElse { NetResult(NetResult.Kind.SLOW, null) }
}
