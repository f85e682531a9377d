package com.taldeno.gameday.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.TrackChoice
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.translate.CueTap
import com.taldeno.gameday.tracks.translate.MtEngine
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.SubTranslator
import com.taldeno.gameday.tracks.translate.TranslateOffer
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.tracks.translate.TranslationCache
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.isActive

/**
 * The translated-subtitle state the player holds: the running translator when MT is on or warm,
 * the hooks that react to track and stream changes, and the on/ready/offer queries the overlay
 * reads.
 */
class TranslatedSubsState(
    /** The cue tap subtitle text arrives on; [select] points its sink at [translator]. */
    val tap: CueTap,
    /** The languages with a model ready offline; [readyCodes] is derived from them. */
    val ready: List<MtLanguage>,
) {
    /** The file now loaded, handed to each new translator. */
    private var stream: String? = null

    /** The language the tap translates into; non-null turns MT on. Observable, so the UI
     *  repaints when MT turns on, off, or changes language. */
    var lang: MtLanguage? by mutableStateOf(null)
        private set

    /** Translation into [lang]: the warm start when there is one, else made on start. Observable. */
    var translator: SubTranslator? by mutableStateOf(null)
        private set

    /** Language codes the device holds a translation model for, from the offline-ready set. */
    val readyCodes: Set<String> = ready.map { it.code }.toSet()

    /** Whether translation is currently turned on. */
    val on: Boolean get() = lang != null

    /** The translate offer for the tracks now listed - null when no language is ready offline. */
    fun offer(text: List<TrackInfo>): TranslateOffer? =
        if (ready.isEmpty()) null else TranslateOffer.of(text)

    /** The ready language for a menu code, null when it is not among [ready]. */
    fun language(code: String?): MtLanguage? = ready.firstOrNull { it.code == code }

    /** True when translation is on and the cue text already carries the translation - the player
     *  drops it from the tap vote instead of re-translating the model's own output. */
    fun isTranslated(cueText: String): Boolean = translator?.takeIf { on }?.isTranslated(cueText) == true

    /**
     * The translator for [to]. Adopts the title page's warm engine when one is handed over, else
     * starts its own; with no warm start in flight the translator warms on construction.
     */
    private fun make(context: Context, scope: CoroutineScope, to: MtLanguage): SubTranslator {
        val app = context.applicationContext
        // The store the fallback start loads the model from.
        val store = TranslatedSubs.store(app, to)
        // A warm engine the title page started for this language, if any.
        val page = TranslatedSubs.pageWarm(app).take(to.code)
        if (page != null) YagiLog.i(
            "YagiMt", "MT engine from the title page lang=${to.code} (" +
                (if (page.isCompleted) "warm" else "still starting") + ")",
        )
        return SubTranslator(
            scope = scope,
            start = {
                // A failure in the page engine falls back to this translator's own start below.
                // When the waiting caller itself is cancelled, the page engine is cancelled and
                // closed once it completes instead of leaking it.
                val engine = page?.let {
                    // Waits for the title page engine; a failed or cancelled page engine yields
                    // null so the own start below runs instead.
                    try { it.await() }
                    catch (e: CancellationException) {
                        // Only a cancelled caller rethrows. A CancellationException while the
                        // caller is still active came from the page engine itself, so it falls
                        // back to null.
                        if (!coroutineContext.isActive) {
                            // The page engine may still finish after the caller is gone, so
                            // whatever engine it completes with is closed here rather than left
                            // open.
                            it.invokeOnCompletion { error ->
                                if (error == null) try { it.getCompleted().close() } catch (_: Throwable) { }
                            }
                            it.cancel()
                            throw e
                        }
                        null
                    }
                    catch (_: Throwable) { null }
                }
                engine ?: MtEngine.start(app, store, to.model)
            },
            log = { YagiLog.i("YagiMt", it) },
            lang = to.code,
            memory = TranslatedSubs.lineCache(app),
            modelTag = TranslationCache.modelTag(to.model),
            warmUp = page == null,
        ).also { it.film(stream) }
    }

    /**
     * Warm the translation engine ahead of use, so turning MT on reuses a running engine instead
     * of a cold start - without running MT while off. The tap is not subscribed. Skipped while any
     * translator exists.
     */
    fun warm(context: Context, scope: CoroutineScope, to: MtLanguage, why: String) {
        // Never replaces a running translator, so a warm call cannot drop an engine MT is already
        // using.
        if (translator != null) return
        translator = make(context, scope, to)
        YagiLog.i("YagiMt", "MT warm start lang=${to.code} ($why)")
    }

    /** Shut down a warm engine while MT is off. */
    fun coolDown(why: String) {
        val engine = translator ?: return
        // While MT is on the translator is live, so a cool-down leaves it running.
        if (on) return
        engine.close()
        translator = null
        YagiLog.i("YagiMt", "MT warm start not needed lang=${engine.lang} ($why)")
    }

    /** Turn translation on to [to]: reuse a matching warm engine, else build one, then select
     *  [track] and point the tap at its translator. */
    fun start(
        context: Context, scope: CoroutineScope, player: Player,
        track: TrackInfo, to: MtLanguage, why: String,
    ) {
        // A translator for another language is dropped.
        if (translator != null && translator?.lang != to.code) { translator?.close(); translator = null }
        // A warm translator for the same language is reused as is, so its engine and created time
        // carry over into the on state.
        val t = translator ?: make(context, scope, to).also { translator = it }
        lang = to
        // picked: translate from now on; otherwise from the translator's creation
        if (why == "picked") t.activate(why = "pick") else t.activate(t.createdMs, "open")
        select(player, track)
        YagiLog.i("YagiMt", "MT on lang=${to.code} ($why) from ${track.language} ${track.label ?: ""} ${track.mime}")
    }

    /** Follow the listed text tracks while MT is on: select the English source, else stop unless
     *  the offer is [undecided]. */
    fun follow(player: Player, text: List<TrackInfo>, undecided: Boolean = false) {
        if (!on) return
        // An offer with no English source stops MT unless the caller is still undecided on the
        // track list.
        when (val o = TranslateOffer.of(text)) {
            is TranslateOffer.From -> select(player, o.english)
            else -> if (!undecided) stop()
        }
    }

    /** A new file loaded: record it and rebind the translator to it. */
    fun newLoad(file: String) { stream = file; translator?.film(file); translator?.seek() }

    /** Disable translation: clear the language and the tap sink and close the translator. */
    fun stop() {
        // A second stop is a no-op, so the off line is logged once.
        if (!on && translator == null) return
        // Read before clearing, since a warm-only translator has no lang yet still names one.
        val code = lang?.code ?: translator?.lang
        lang = null
        // The tap sink is cleared before close so no cue reaches a closed translator.
        tap.sink = null
        translator?.close()
        translator = null
        YagiLog.i("YagiMt", "MT off lang=$code")
    }

    /** Select [track] as the subtitle track and point the tap at its translation. */
    private fun select(player: Player, track: TrackInfo) {
        // The track choice passes null as its first argument, so only the subtitle side is set
        // here.
        player.trackSelectionParameters = TrackParams.apply(
            player.trackSelectionParameters, player.currentTracks,
            TrackChoice(null, track),
        )
        // Falls back to the format id in the current tracks; an index past the group length leaves
        // the id null.
        val id = track.id ?: player.currentTracks.groups.getOrNull(track.group)
            ?.let { g -> if (track.index < g.length) g.getTrackFormat(track.index) else null }?.id
        val base = Languages.base(track.language)
        // Cues cache per track
        val active = translator ?: return
        active.track(TranslationCache.trackKey(id, track.group, track.index, track.language))
        // Only cues from the tap track matching this one reach the translator
        tap.sink = { r, t -> if (tap.find(id, base) == r) active.added(t) }
        // Feed the cues the tap already holds for this track
        tap.find(id, base)?.let { for (t in tap.recent(it)) active.added(t) }
    }
}
