package com.taldeno.gameday

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.vod.OvernightSubs
import com.taldeno.gameday.vod.QueueTitle
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The overnight machine-translation pass, as platform-specific WorkManager plumbing. The
 * *decisions* live in [OvernightSubs]; the per-title work lives in [OvernightSubsWorker].
 * This object only schedules, persists, and replays:
 *
 *  - **Self-pacing** — each run is scheduled a random interval ahead, via [schedule] for the
 *    first and [scheduleNext] to keep the chain going.
 *  - **Persistence** — the "already tried" ledger is a capped JSON map ([TRIED]) in prefs.
 *    [readQueue] parses the queue file.
 *  - **Observability** — [replayLog] prints the worker's last stored summary to YagiPerf.
 */
object OvernightSubsWork {
    const val NAME = "subs_overnight"

    /** Prefs key of the persisted ledger of already-tried titles. */
    private const val TRIED = "subs_overnight_tried"

    private val JSON = Json { ignoreUnknownKeys = true }

    private val STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)

    fun prefs(context: Context) = TranslatedSubs.prefs(context)

    /**
     * The off-switch's raw setting, exposed for the settings switch: null when the user never
     * set it, otherwise the stored value.
     */
    fun setting(context: Context): Boolean? = prefs(context).let {
        // The default of true is never used, because the key is checked first. A missing key
        // becomes null, which is a different state from an explicit false.
        if (it.contains("subs_overnight")) it.getBoolean("subs_overnight", true) else null
    }

    /** Flip the flag and reschedule, replacing any pending run. */
    fun set(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("subs_overnight", on).apply()
        // REPLACE applies the new value at once. If the flag is now off, schedule cancels the
        // chain instead.
        schedule(context, replace = true)
    }

    fun enabled(context: Context): Boolean =
        OvernightSubs.enabled(setting(context), TranslatedSubs.ready(context).isNotEmpty())

    /**
     * Schedule the next pass, or cancel the chain when the feature is off. Plain calls keep an
     * existing pending run; [replace] re-slots it.
     */
    fun schedule(context: Context, replace: Boolean = false) {
        val wm = WorkManager.getInstance(context)
        if (!enabled(context)) {
            wm.cancelUniqueWork(NAME)
            return
        }
        // KEEP means repeat plain calls (for example, on every app start) never push back a run
        // that is already pending.
        wm.enqueueUniqueWork(NAME, if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request(context))
    }

    /**
     * Keep the chain going, but only if nothing else ([self] excluded) is already queued or
     * blocked under the name.
     */
    fun scheduleNext(context: Context, self: UUID) {
        val wm = WorkManager.getInstance(context)
        // If the lookup throws, this falls back to an empty list and the next run is enqueued
        // anyway, so a failed query never breaks the chain.
        val others = runCatching { wm.getWorkInfosForUniqueWork(NAME).get() }.getOrDefault(emptyList())
        // Another run still ENQUEUED or BLOCKED under NAME already carries the chain, so
        // enqueueing here would add a second link. The calling run is left out of the check
        // because it is still listed while it runs.
        if (others.any { it.id != self && (it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED) }) return
        // APPEND_OR_REPLACE chains the new request after the running one. If the earlier work
        // failed or was cancelled, it starts a fresh chain rather than inheriting that state.
        wm.enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request(context))
    }

    private fun request(context: Context): OneTimeWorkRequest = OneTimeWorkRequest.Builder(OvernightSubsWorker::class.java)
        .setInitialDelay(
            OvernightSubs.nextDelayMs(
                ZonedDateTime.now(), Random.nextDouble(), prefs(context).getLong("subs_overnight_off_until", 0L)
            ),
            TimeUnit.MILLISECONDS
        )
        // Unmetered network and an idle device only.
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).setRequiresDeviceIdle(true).build())
        .addTag(NAME)
        .build()

    /** The persisted ledger; empty when absent or unparseable. */
    fun loadTried(p: SharedPreferences): MutableMap<String, Long> = p.getString(TRIED, null)
        ?.let { runCatching { JSON.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), it) }.getOrNull() }
        ?.toMutableMap() ?: HashMap()

    /** Persist the ledger, capped to the 500 most recent entries. */
    fun saveTried(p: SharedPreferences, tried: Map<String, Long>) {
        // Sorting is by stored timestamp, newest first, so with 600 entries the 100 oldest are
        // dropped. Ties at the cutoff fall into whatever order the map iterated in.
        val capped = tried.entries.sortedByDescending { it.value }.take(500).associate { it.key to it.value }
        p.edit().putString(TRIED, JSON.encodeToString(MapSerializer(String.serializer(), Long.serializer()), capped)).apply()
    }

    /** The queue titles stored in [file]; empty when absent or unparseable. */
    fun readQueue(file: File): List<QueueTitle> = runCatching {
        JSON.decodeFromString(ListSerializer(QueueTitle.serializer()), file.readText())
    }.getOrDefault(emptyList())

    /** When set, [replayLog] skips the replay. */
    @Volatile var ranHere = false

    /** Re-print the last stored worker summary, if there is one. */
    fun replayLog(context: Context) {
        // This skips the replay once the flag has been set, so the summary is not printed again.
        if (ranHere) return
        val p = prefs(context)
        val at = p.getLong("subs_overnight_summary_at", 0L)
        val summary = p.getString("subs_overnight_summary", null)
        // If there is no timestamp or no text, nothing is logged, including the running total.
        if (at <= 0L || summary.isNullOrBlank()) {
            return
        }
        val stamp = java.time.Instant.ofEpochMilli(at).atZone(java.time.ZoneId.systemDefault()).format(STAMP)
        summary.lines().forEach { YagiLog.i("YagiPerf", "overnight subtitles ($stamp): $it") }
        YagiLog.i("YagiPerf", "overnight subtitles: ${p.getInt("subs_overnight_total", 0)} titles checked overnight so far")
    }
}
