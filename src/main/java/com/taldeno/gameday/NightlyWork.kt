/*
 * Plans the overnight refresh as a single unique WorkManager chain named NAME. Each request waits
 * a delay from NightlyPlan with random jitter, then also waits for an unmetered network and an
 * idle device. A running worker calls scheduleNext to queue the following night, and it can
 * consult busy to decide whether to skip. Preferences hold the last-run time and a text summary.
 * settingsLine shows the last-run time, and replayLog echoes the summary into YagiLog under PERF.
 * forget clears all three keys.
 */
package com.taldeno.gameday

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.data.NightlyPlan
import com.taldeno.gameday.data.Playback
import com.taldeno.gameday.diag.YagiLog
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Scheduling and bookkeeping for the overnight refresh run by [NightlyWorker]. While [ranHere]
 * is set, [replayLog] does nothing.
 */
internal object NightlyWork {
    const val LAST = "nightly_last"
    const val NAME = "nightly_refresh"
    const val SUMMARY = "nightly_summary"
    const val SUMMARY_AT = "nightly_summary_at"
    /** How long after a stream start the run counts as busy. */
    const val STREAM_GAP = 10 * 60_000L
    const val PERF = "YagiPerf"

    @Volatile
    var ranHere = false
    private val STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)

    /** Why the run skips right now, or null if it may proceed. */
    fun busy(
        now: Long = System.currentTimeMillis(),
        foreground: Boolean = AppForeground.isForeground.value,
    ): String? = when {
        foreground -> "the app is open"
        // lastStart 0 means no stream. For example, a start 5 min ago gives "a stream started 5
        // min ago", while a start 10 min ago or later, or one in the future, gives null.
        Playback.lastStart > 0L && now - Playback.lastStart in 0 until STREAM_GAP ->
            "a stream started ${(now - Playback.lastStart) / 60_000} min ago"
        else -> null
    }

    fun schedule(context: Context) {
        // KEEP leaves an already queued run untouched, so repeated calls do not restart its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request())
    }

    fun scheduleNext(context: Context, self: UUID) {
        val wm = WorkManager.getInstance(context)
        // Another run already waiting means there is nothing to add.
        val pending = runCatching {
            // get() blocks until WorkManager answers, and a failed query counts as nothing
            // pending.
            wm.getWorkInfosForUniqueWork(NAME).get()
        }.getOrElse { emptyList() }
        // The caller's own entry is excluded, because the calling run is itself part of this
        // unique chain.
        if (pending.any { it.id != self && (it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED) }) return
        // APPEND_OR_REPLACE chains the request after the current work, or replaces it if that work
        // failed or was cancelled.
        wm.enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request())
    }

    private fun request() = OneTimeWorkRequestBuilder<NightlyWorker>()
        // Random jitter handed to the planned delay.
        .setInitialDelay(
            NightlyPlan.delayMs(ZonedDateTime.now(), Random.nextInt(120)),
            TimeUnit.MILLISECONDS,
        )
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresDeviceIdle(true).build(),
        )
        .addTag(NAME).build()

    fun forget(prefs: SharedPreferences) {
        // Afterward settingsLine sees 0 and replayLog finds nothing to print.
        prefs.edit().remove(LAST).remove(SUMMARY).remove(SUMMARY_AT).apply()
    }

    fun settingsLine(prefs: SharedPreferences, now: Long = System.currentTimeMillis()) =
        NightlyPlan.settingsLine(prefs.getLong(LAST, 0L), now, ZoneId.systemDefault())

    fun replayLog(prefs: SharedPreferences) {
        if (ranHere) return
        val at = prefs.getLong(SUMMARY_AT, 0L)
        // Both a positive timestamp and a non-blank summary are required, otherwise nothing is
        // logged.
        val summary = prefs.getString(SUMMARY, null)?.takeIf { at > 0L && it.isNotBlank() } ?: return
        val local = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(STAMP)
        // Each summary line is logged on its own, prefixed with the run's local MM-dd HH:mm time.
        summary.lines().forEach { YagiLog.i(PERF, "overnight ($local): $it") }
    }
}
