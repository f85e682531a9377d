/*
 * Manages the subtitle translation models. It builds the list of offered languages from the
 * current and bundled model catalogues, installs and removes models under filesDir/mt, and
 * publishes its state through the downloads, changes, viewer and readyCodes flows. Each download
 * runs on an IO supervisor scope, tracked per language code in jobs. Apart from a refusal for lack
 * of space or a cancellation, every download ends by refreshing the viewer and bumping changes.
 * The title-page engine and the line cache are singletons built lazily under the object's lock.
 * speedTest starts its own engine, times the batches and closes that engine in a finally block.
 */
package com.taldeno.gameday.tracks.translate

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.ModelsSite
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.home.HomeMemory
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.timeshift.Disk
import com.taldeno.gameday.tracks.TrackPrefs
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Translated subtitles: the model catalogue, model downloads, the viewer language,
 * the title-page engine and the speed test.
 */
object TranslatedSubs {

    const val TAG = "YagiMt"

    fun prefs(context: Context): SharedPreferences = Profiles.ui(context)

    fun labsOn(context: Context): Boolean = LabsPrefs.on(prefs(context))

    /**
     * Every language the TV can offer: the current catalogue, plus any language from the bundled catalogue
     * that the current one does not list but that has a model installed.
     */
    fun languages(context: Context): List<MtLanguage> {
        val site = ModelsSite.current(context)
        val onSite = site.languages
        // Keeps bundled-catalogue languages that the current site no longer lists but that still
        // have a model on disk. For example, the site lists fr and de while the bundle lists fr
        // and th, and th is installed: the result is fr, de, th.
        val stale = ModelsSite.baked(context).languages.filter {
            site.language(it.code) == null && store(context, it).installed() != null
        }
        // Site languages come first, then the kept ones. A code cannot appear twice because stale
        // only holds codes the site does not list.
        return onSite + stale
    }

    /** Base address of the model site the TV is pointed at; downloads come from here. */
    fun base(context: Context): String = ModelsSite.current(context).base

    /**
     * Each language's model lives in filesDir/mt/<dir>. Only the dir "enth" passes MtModel.EN_TH
     * to the store; every other dir passes null.
     */
    fun store(context: Context, lang: MtLanguage): ModelStore =
        ModelStore(File(context.filesDir, "mt/${lang.dir}"), MtModel.EN_TH.takeIf { lang.dir == "enth" })

    /** The languages with a model installed, each carrying the installed model. */
    fun ready(context: Context): List<MtLanguage> = languages(context).mapNotNull { lang ->
        val model = store(context, lang).installed() ?: return@mapNotNull null
        // Replaces the catalogue's model with the one installed, so callers see what is actually
        // on disk.
        lang.copy(model = model)
    }

    /** Recompute what may be viewed from what is on disk. */
    fun refreshViewer(context: Context) {
        val app = context.applicationContext
        val installed = ready(app)
        // The saved translateTo choice and each installed code with its install time go to
        // ViewerLanguage.pick. If the code it returns is null or not installed, viewer becomes
        // null.
        val picked = ViewerLanguage.pick(
            selected = TrackPrefs.load(prefs(app)).translateTo,
            installed = installed.map { it.code to store(app, it).installedAt() },
        )
        _readyCodes.value = installed.map { it.code }.toSet()
        _viewer.value = installed.find { it.code == picked }
    }

    // --- downloads -----------------------------------------------------------------------

    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one job per language code and is read and written only under
     * synchronized(jobs). Finished jobs stay in the map until they are replaced or removed.
     */
    private val jobs = HashMap<String, Job>()

    /**
     * Holds only non-idle states, because set() drops the key on Idle. A code that is absent here
     * means idle.
     */
    private val _downloads = MutableStateFlow<Map<String, MtDownload>>(emptyMap())
    val downloads: StateFlow<Map<String, MtDownload>> = _downloads

    /** Bumps after a download ends or a model is removed. */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes

    /** The installed language the viewer translates into. Null until refreshViewer has run. */
    private val _viewer = MutableStateFlow<MtLanguage?>(null)
    val viewer: StateFlow<MtLanguage?> = _viewer

    /** Codes of the languages installed on disk. */
    private val _readyCodes = MutableStateFlow<Set<String>>(emptySet())
    val readyCodes: StateFlow<Set<String>> = _readyCodes

    /** The title-page engine, built on first use. */
    @Volatile
    private var warm: PageWarm<MtEngine>? = null

    fun pageWarm(context: Context): PageWarm<MtEngine> {
        val app = context.applicationContext
        // Double-checked lazy build. The @Volatile field lets the check outside the lock see an
        // engine that another thread built. The lock on this is shared with lineCache.
        return warm ?: synchronized(this) {
            warm ?: PageWarm<MtEngine>(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                start = { lang ->
                    val pick = withContext(Dispatchers.IO) {
                        // The lookup reads the disk, so it runs on IO while the engine scope stays
                        // on the main thread. A language that is not installed fails the start
                        // with an IOException.
                        ready(app).firstOrNull { it.code == lang }
                    } ?: throw IOException("$lang isn't on this TV")
                    val engine = MtEngine.start(app, store(app, pick), pick.model)
                    YagiLog.i(TAG, "MT ready in ${engine.started.ms} ms lang=$lang (title page)")
                    engine
                },
                warmUp = { engine ->
                    val t = System.nanoTime()
                    engine.translate(listOf("Where are you going tonight?"))
                    YagiLog.i(TAG, "MT warm-up ${(System.nanoTime() - t) / 1_000_000} ms (title page)")
                },
                close = { it.close() },
                log = { YagiLog.i(TAG, it) },
            ).also { warm = it }
        }
    }

    /** Translated lines cached on disk, cleared per language. */
    @Volatile
    private var lines: TranslationCache? = null
    fun lineCache(context: Context): TranslationCache =
        lines ?: synchronized(this) {
            // Same double-checked pattern, with the cache kept in cacheDir/mt-lines.
            lines ?: TranslationCache(File(context.applicationContext.cacheDir, "mt-lines")).also { lines = it }
        }

    /** Free space where the models are stored. */
    fun freeBytes(context: Context): Long = Disk.freeBytes(File(context.filesDir, "mt"))

    fun startDownload(context: Context, lang: MtLanguage) {
        val app = context.applicationContext
        synchronized(jobs) {
            // Only an active job blocks a new one, so a download that finished, failed or was
            // cancelled can be restarted.
            if (jobs[lang.code]?.isActive == true) return
            set(lang.code, MtDownload.Running(0, lang.model.bytes))
            // Running(0, bytes) is published and the job is stored while the lock is held, so a
            // racing second call sees the job and returns.
            jobs[lang.code] = downloadScope.launch {
                val store = store(app, lang)
                val site = base(app)

                // Refuse up front when the model would not fit.
                val free = freeBytes(app)
                // The space needed takes into account the bytes the store already holds on disk.
                val need = MtStorage.needed(lang.model, store.bytesOnDisk())
                if (!MtStorage.fits(free, need)) {
                    set(lang.code, MtDownload.Failed(
                        "not enough room (${storageText(free)} free; it needs ${megabytes(need)} and leaves ${megabytes(200_000_000L)} free)"))
                    YagiLog.w(TAG, "MT download refused lang=${lang.code}: ${storageText(free)} free, needs ${megabytes(need)}")
                    // An early return skips the viewer refresh and the changes bump at the end of
                    // the job.
                    return@launch
                }

                // Log what is about to be fetched, and from which host.
                YagiLog.i(TAG, "MT download lang=${lang.code} ${lang.model.version} ${megabytes(lang.model.bytes)} from ${site.substringAfter("://").substringBefore('/')}")
                val started = System.nanoTime()
                try {
                    // Progress is published once per whole megabyte. For example, got values of
                    // 1_500_000 and 1_900_000 both give mb = 1, so only the first of them updates
                    // the flow.
                    var lastMb = -1L
                    store.download(lang.model, site, ::open) { got, total ->
                        coroutineContext.ensureActive()
                        val mb = got / 1_000_000
                        if (mb != lastMb) {
                            lastMb = mb
                            set(lang.code, MtDownload.Running(got, total))
                        }
                    }
                    set(lang.code, MtDownload.Idle)
                    // Drops cached lines that earlier models translated for this language, so they
                    // are not reused with the new model.
                    lineCache(app).clear(lang.code)
                    HomeMemory.note(UseEvent.TRANSLATE_DOWNLOADED)
                    // Uses integer seconds, so a download that takes under a second logs 0 s.
                    YagiLog.i(TAG, "MT download done lang=${lang.code} in ${(System.nanoTime() - started) / 1_000_000_000} s, hashes match")
                } catch (e: CancellationException) {
                    // Rethrown so that a cancellation is not reported as Failed. This also skips
                    // the refresh and the changes bump below.
                    throw e
                } catch (t: Throwable) {
                    set(lang.code, MtDownload.Failed(t.message ?: t.javaClass.simpleName))
                    YagiLog.w(TAG, "MT download failed lang=${lang.code}: ${t.message}")
                }
                // Refresh from what is on disk, whatever happened above.
                runCatching { refreshViewer(app) }
                _changes.value += 1
            }
        }
    }

    fun cancel(lang: MtLanguage) {
        // Sets Idle at once. The coroutine itself stops at its next ensureActive check in the
        // progress callback.
        synchronized(jobs) { jobs.remove(lang.code)?.cancel() }
        set(lang.code, MtDownload.Idle)
    }

    fun remove(context: Context, lang: MtLanguage) {
        synchronized(jobs) { jobs.remove(lang.code)?.cancel() }
        set(lang.code, MtDownload.Idle)
        // The download is cancelled before the model files are deleted.
        store(context, lang).remove()
        lineCache(context).clear(lang.code)
        // Clears the title-page engine only if it has been built.
        warm?.clear()
        runCatching { refreshViewer(context) }
        _changes.value += 1
        YagiLog.i(TAG, "MT model removed lang=${lang.code}")
    }

    private fun set(code: String, d: MtDownload) = _downloads.update {
        // update retries the lambda on contention, so concurrent calls from several downloads do
        // not drop each other's entries.
        if (d == MtDownload.Idle) it - code else it + (code to d)
    }

    private fun open(url: String): InputStream {
        val resp = Http.site.newCall(Http.siteRequest(url).build()).execute()
        if (!resp.isSuccessful) {
            resp.close()
            // A response that is not successful is closed before throwing, with the HTTP code in
            // the message.
            throw IOException("download answered ${resp.code}")
        }
        // On success the body stream goes to the caller, which owns closing it.
        return resp.body!!.byteStream()
    }

    // --- speed test ----------------------------------------------------------------------

    data class SpeedResult(
        val lang: String,
        val started: MtEngine.Started,
        val firstLineMs: Long,
        val lines: Int,
        val ms: Long,
        val engineMs: Long,
        val heapMb: Int,
        val freeBeforeMb: Long,
        val freeLowestMb: Long,
        val totalMb: Long,
        val samples: List<Pair<String, String>>,
    ) {
        /**
         * ms is floored at 1 so the division never divides by zero. For example, 30 lines in 1500
         * ms gives 20.0 lines/s.
         */
        val linesPerSecond: Double get() = lines * 1000.0 / ms.coerceAtLeast(1)

        fun logLine(): String = String.format(
            Locale.ROOT,
            "MT SPEEDTEST lang=%s chrome=%s simd=%s start=%d ms (wasm %d, model %d) first=%d ms %d lines in %d ms = %.1f lines/s (engine %d ms) heap=%d MB free %d->%d of %d MB",
            lang, started.chrome, started.simd, started.ms, started.wasmMs, started.modelMs,
            firstLineMs, lines, ms, linesPerSecond, engineMs, heapMb,
            freeBeforeMb, freeLowestMb, totalMb,
        )
    }

    /**
     * Starts the engine for [lang], translates [lines] and records what it cost.
     *
     * @param onStep receives progress text as the test goes.
     */
    suspend fun speedTest(
        context: Context,
        lang: MtLanguage,
        lines: List<String>,
        onStep: (String) -> Unit,
    ): SpeedResult {
        fun mb(am: ActivityManager): Pair<Long, Long> {
            val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
            // Available and total system memory, converted from bytes to MiB.
            return mi.availMem / 1048576 to mi.totalMem / 1048576
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Snapshot taken before the engine starts. lowest then keeps the smallest available figure
        // seen at each later sample.
        val (before, total) = mb(am)
        var lowest = before
        onStep("Starting the translator…")

        val store = store(context, lang)
        // Throws before any engine exists, so there is nothing to close.
        val model = store.installed() ?: throw IOException("${lang.name} isn't on this TV")
        val engine = MtEngine.start(context, store, model)
        try {
            lowest = minOf(lowest, mb(am).first)
            onStep("Translating into ${lang.name}…")

            // Time the first line on its own; the rest are timed in chunks below.
            var mark = System.nanoTime()
            // The output of this run is discarded. The loop below translates every line again,
            // including the first one.
            engine.batch(lines.take(1))
            val firstLine = (System.nanoTime() - mark) / 1_000_000
            var heapMb = engine.started.heapMb
            val all = ArrayList<String>(lines.size)
            var engineMs = 0L

            // Translate in chunks of three, tracking engine time, heap and the lowest free memory.
            mark = System.nanoTime()
            // Chunks of three: for example, 10 lines run as batches of 3, 3, 3 and 1.
            for (chunk in lines.chunked(3)) {
                val t = System.nanoTime()
                val done = engine.batch(chunk)
                all += done.out
                engineMs += done.ms
                heapMb = done.heapMb
                // The logged remaining count is the input size minus the outputs collected so far.
                YagiLog.i(TAG, SubTranslator.batchLine(chunk.size, (System.nanoTime() - t) / 1_000_000, lines.size - all.size, lang.code))
                lowest = minOf(lowest, mb(am).first)
                onStep("Translating into ${lang.name}…  ${all.size} of ${lines.size}")
            }
            // Covers only the chunk loop and leaves out the separate first-line run.
            val ms = (System.nanoTime() - mark) / 1_000_000

            // Samples pair each input with its output at fixed indices below the line count. For
            // example, with 10 lines they are taken at 0, 3 and 8.
            val result = SpeedResult(
                lang = lang.code,
                started = engine.started,
                firstLineMs = firstLine,
                lines = lines.size,
                ms = ms,
                engineMs = engineMs,
                heapMb = heapMb,
                freeBeforeMb = before,
                freeLowestMb = lowest,
                totalMb = total,
                samples = listOf(0, 3, 8, 13, 21, 30, 39, 49, 59).filter { it < lines.size }.map { lines[it] to all[it] },
            )
            YagiLog.i(TAG, result.logLine())
            return result
        } finally {
            // The engine is closed even when a batch throws.
            engine.close()
        }
    }

    /** Sample English lines for the speed test, one per line, blank lines dropped. */
    fun sampleLines(context: Context): List<String> =
        context.assets.open("mt/sample-en.txt").bufferedReader()
            .readLines().map(String::trim).filter(String::isNotEmpty)
}
