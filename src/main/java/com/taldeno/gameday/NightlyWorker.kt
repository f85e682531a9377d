/*
 * Runs the overnight refresh as a coroutine worker. It picks a playlist source when a playlist
 * login exists, otherwise an Xtream source built from stored credentials. That source feeds
 * NightlyLists, whose stamps and run are driven by NightlyRefresh. Every log line goes both to
 * YagiLog and to a shared list, which is saved as the summary. The scrubber's secret set is
 * rebuilt before and after the run so the playlist's guide URLs stay covered.
 */
package com.taldeno.gameday

import android.content.Context
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.GuideRefresher
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.LiveSource
import com.taldeno.gameday.data.NightlyRefresh
import com.taldeno.gameday.data.PlaylistSource
import com.taldeno.gameday.data.SourceKind
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.diag.LogScrub
import com.taldeno.gameday.diag.Secrets
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.profiles.Profiles
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Background run of the overnight refresh. It loads the signed-in account,
 *  builds the live/VOD sources, hands the work to NightlyLists behind
 *  NightlyRefresh, then stores a summary and schedules the next run. */
class NightlyWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = coroutineScope {
        val app = applicationContext
        // Lines logged during this run; saved afterwards as the nightly summary.
        val lines = ArrayList<String>()
        // Set before the signed-out check, so it is set even when the run is skipped.
        NightlyWork.ranHere = true

        val prefs = Profiles.main(app)
        val store = withContext(Dispatchers.IO) { Account.store(app) }
        // Credentials that load but are not set count as absent.
        val creds = store.load()?.takeIf { it.isSet }
        val playlist = Account.playlist(store)
        if (creds == null && playlist == null) {
            // Signed out: nothing to refresh.
            log(lines, "skipped: signed out")
            // This early return also skips scheduleNext, so no next run is queued from here.
            return@coroutineScope Result.success()
        }
        Http.agent = Account.agentOf(store)
        LogScrub.secrets = Secrets.of(creds ?: Creds.NONE, playlist)
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
        val playlistSource = playlist?.let {
            val source = PlaylistSource(
                login = it,
                listDir = app.filesDir,
                vodDir = File(app.filesDir, "playlist_vod"),
                prefs = prefs,
                get = PlaylistSource.httpGet(client),
                hostOverride = null,
            )
            // Scrub the playlist's guide URLs as well.
            LogScrub.secrets = Secrets.of(creds ?: Creds.NONE, it, source.guideUrls())
            source
        }
        // The !! holds because playlistSource is null only when playlist is null, and then the
        // check above guarantees creds is non-null.
        val xtream = if (playlistSource == null) XtreamSource(creds!!, client) else null
        val live: LiveSource = playlistSource ?: xtream!!
        // Playlist runs pass a null vod, since xtream is only built when there is no playlist.
        val lists = NightlyLists(
            dir = app.filesDir,
            vodDir = app.cacheDir,
            prefs = prefs,
            kind = if (playlistSource != null) SourceKind.PLAYLIST else SourceKind.XTREAM,
            live = live,
            vod = xtream,
            guide = live.fullGuide()?.let {
                // GuideRefresher gets this worker's scope, and coroutineScope waits for any
                // children it launches before doWork returns.
                GuideRefresher(app.filesDir, prefs, it, this@coroutineScope)
            },
            log = { line -> log(lines, line) },
        )
        val result = NightlyRefresh(
            clock = System::currentTimeMillis,
            busy = { NightlyWork.busy() },
            stamps = lists::stamps,
            part = lists::run,
            log = { line -> log(lines, line) },
        ).run()
        // Re-declare the playlist's guide URLs as secrets after the run.
        if (playlistSource != null) {
            LogScrub.secrets = Secrets.of(
                creds ?: Creds.NONE, playlist, playlistSource.guideUrls(),
            )
        }
        // Only stamp the last run when something actually ran.
        val now = System.currentTimeMillis()
        // When nothing ran, nightly_last keeps its old value, but the summary and its time are
        // still overwritten.
        prefs.edit {
            if (result.ran.isNotEmpty()) putLong("nightly_last", now)
            // Taken under the same lock that log uses for adding, so the join sees a consistent
            // list.
            putString("nightly_summary", synchronized(lines) { lines.joinToString("\n") })
            putLong("nightly_summary_at", now)
        }
        // Schedule the next nightly run.
        withContext(Dispatchers.IO) { NightlyWork.scheduleNext(app, id) }
        Result.success()
    }

    /**
     * Writes one line to YagiLog and appends it to this run's summary list.
     */
    private fun log(lines: ArrayList<String>, text: String) {
        YagiLog.i("YagiPerf", "overnight: $text")
        synchronized(lines) { lines.add(text) }
    }
}
