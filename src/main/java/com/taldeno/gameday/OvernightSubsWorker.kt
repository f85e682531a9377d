package com.taldeno.gameday

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.AppForeground
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.Playback
import com.taldeno.gameday.data.ProviderGuard
import com.taldeno.gameday.data.VodClient
import com.taldeno.gameday.diag.LogScrub
import com.taldeno.gameday.diag.Secrets
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.vod.OkHttpRanges
import com.taldeno.gameday.vod.OvernightSubs
import com.taldeno.gameday.vod.OvernightSubsRun
import com.taldeno.gameday.vod.TrackProbeStore
import com.taldeno.gameday.vod.TrackProber
import com.taldeno.gameday.vod.TranslateIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Overnight subtitle work for the translate queue. Probes the queued files'
 * tracks with [TrackProber] through an [OvernightSubsRun], stops as soon as
 * the app comes on screen, and leaves a summary of the night in the prefs.
 */
class OvernightSubsWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = coroutineScope {
        val ctx = applicationContext
        // Marks that this worker has run.
        OvernightSubsWork.ranHere = true
        val prefs = OvernightSubsWork.prefs(ctx)
        val lines = ArrayList<String>()
        fun log(s: String) {
            YagiLog.i("YagiPerf", s)
            // Lines are also read after the run ends, so adds and the copy share one lock.
            synchronized(lines) { lines.add(s) }
        }

        // The switch is read when the worker runs.
        if (!withContext(Dispatchers.IO) { OvernightSubsWork.enabled(ctx) }) {
            return@coroutineScope Result.success()
        }
        val store = withContext(Dispatchers.IO) { Account.store(ctx) }
        // Stored credentials that aren't set are treated the same as none.
        val creds = store.load()?.takeIf { it.isSet }
        // Signed-out and playlist accounts are skipped.
        if (creds == null || Account.playlist(store) != null) {
            log("SUBS NIGHT skipped: " +
                (if (creds == null) "signed out" else "a playlist's films aren't checked overnight"))
            return@coroutineScope Result.success()
        }
        // Set the account's user agent before anything below calls the provider.
        Http.agent = Account.agentOf(store)
        // Register the account's secrets with the log scrubber before the first request.
        LogScrub.secrets = Secrets.of(creds)
        val urls = VodClient(creds, OkHttpClient())
        val prober = TrackProber(
            TrackProbeStore.shared(File(ctx.cacheDir, "vod_track_probes.json")),
            OkHttpRanges(),
        )
        val index = TranslateIndex.shared(File(ctx.cacheDir, "translate_titles.json"))
        withContext(Dispatchers.IO) { index.load() }
        val queue = withContext(Dispatchers.IO) {
            OvernightSubsWork.readQueue(File(ctx.cacheDir, "translate_queue.json"))
        }
        val tried = OvernightSubsWork.loadTried(prefs)
        // Read once before the run starts; a back-off written later in this run only applies to
        // the next one.
        val offUntil = prefs.getLong("subs_overnight_off_until", 0L)

        val run = OvernightSubsRun(
            { queue },
            index,
            { file ->
                prober.probe(file.key, file.ext) {
                    // Probed files without a known extension fall back to mkv for episodes and mp4
                    // for films.
                    if (file.episode) urls.episodeUrl(file.id, file.ext ?: "mkv")
                    else urls.movieUrl(file.id, file.ext ?: "mp4")
                }
            },
            // A provider check that throws counts against the run.
            {
                OvernightSubs.busy(
                    System.currentTimeMillis(),
                    LocalTime.now(),
                    true,
                    AppForeground.isForeground.value,
                    Playback.lastStart,
                    runCatching { ProviderGuard.check() }.isFailure,
                    offUntil,
                )
            },
            { prober.stopped() },
            tried,
            log = ::log,
        )
        // Cancel the run as soon as the app comes on screen.
        val runJob = async { runCatching { run.run() }.getOrNull() }
        // Suspends until the foreground flow emits true; if it already is true, the run is
        // cancelled almost at once.
        val watchdog = launch {
            AppForeground.isForeground.first { it }
            log("SUBS NIGHT stopped: the app came on screen")
            runJob.cancel()
        }
        // A run cancelled by the watchdog or one that throws both end up as null here, so the
        // report, tried list and schedule below are still written; only back-off and the total
        // count need a finished run.
        val done = runCatching { runJob.await() }.getOrNull()
        // The watchdog would otherwise keep the scope open, since coroutineScope waits for every
        // child before returning.
        watchdog.cancel()
        val endNow = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            OvernightSubsWork.saveTried(prefs, tried)
            // The morning report: lines kept from the last 12 hours plus this
            // night's, bounded to the last 60.
            val recent = if (endNow - prefs.getLong("subs_overnight_summary_at", 0L) <
                43_200_000L)
                (prefs.getString("subs_overnight_summary", null) ?: "")
                    .lines().filter { it.isNotBlank() }
            else emptyList()
            val all = synchronized(lines) { lines.toList() }
            // Old lines come first, so takeLast keeps the newest; 50 kept plus 20 new leaves the
            // last 60.
            val merged = (recent + all).takeLast(60)
            prefs.edit().apply {
                // The back-off time is stored so the next night's busy check sees it through
                // offUntil.
                if (done?.backOff == true) {
                    putLong("subs_overnight_off_until",
                        OvernightSubs.backOffUntil(ZonedDateTime.now()))
                }
                // Counts runs that finished with a title, not the lines logged.
                if (done?.title != null) {
                    putInt("subs_overnight_total",
                        prefs.getInt("subs_overnight_total", 0) + 1)
                }
                putString("subs_overnight_summary", merged.joinToString("\n"))
                putLong("subs_overnight_summary_at", endNow)
                apply()
            }
            // Schedule the next run.
            OvernightSubsWork.scheduleNext(ctx, id)
        }
        // Success is returned even after a cancel, because the next run is scheduled by hand
        // above.
        Result.success()
    }
}
