/*
 * Holds at most one engine, built and warmed in the background for one language. [want] starts an
 * async build that replaces any earlier one, [take] hands the pending Deferred to the caller and
 * forgets it, [leave] arms a delayed close, and [clear] closes at once. [held] and [drop] are only
 * read and changed under [lock], while the actual closing in [shut] runs after the lock is
 * released.
 */
package com.taldeno.gameday.tracks.translate

import com.taldeno.gameday.vod.Verdict
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Warms the translation engine in the background while the user is on the translate page, so the
 * first build + warm-up does not land on the first subtitle.
 *
 * Keeps AT MOST ONE warm engine. Every path funnels into [take] (claim for playback — the caller owns it
 * afterwards), [clear] (close anything still held), or the keep-alive [leave] (delayed close). Switching to
 * another language closes the previously held engine.
 *
 * Engine-agnostic: the build/warm/close are passed in, so this holds no engine reference of its own.
 */
class PageWarm<E : Any>(
    private val scope: CoroutineScope,
    private val start: suspend (String) -> E,
    private val warmUp: suspend (E) -> Unit,
    private val close: (E) -> Unit,
    private val log: (String) -> Unit = {},
    private val keepMs: Long = KEEP_MS,
) {
    // Pairs the language with its build, so [take] can match on the language without awaiting the
    // engine.
    private class Held<E : Any>(val lang: String, val engine: Deferred<E>)

    private val lock = Any()
    private var held: Held<E>? = null
    private var drop: Job? = null

    /** The language currently being warmed, or null when nothing is held or building. */
    val warmLang: String? get() = synchronized(lock) { held?.lang }

    /** Start (or keep) warming the engine for [lang]. Idempotent; cancels any keep-alive timer first. */
    fun want(lang: String, why: String) {
        val stale: Held<E>?
        synchronized(lock) {
            drop?.cancel()
            drop = null
            // Asking again for the language already held keeps the same build, and the timer
            // cancelled above means a pending [leave] no longer closes it.
            if (held?.lang == lang) return
            stale = held
            held = Held(
                lang,
                scope.async {
                    // If [start] throws, the Deferred completes with that failure: a [take] caller
                    // sees it on await, and [shut] finds nothing to close.
                    val engine = start(lang)
                    // A warm-up failure is non-fatal: the engine is still handed back. CancellationException
                    // propagates so cancelling an in-flight warm-up actually stops it.
                    try {
                        warmUp(engine)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (_: Throwable) {
                    }
                    engine
                },
            )
        }
        // The replaced build is shut outside the lock, so the caller-supplied [close] never runs
        // while the lock is held.
        if (stale != null) shut(stale)
        log("MT warm start lang=$lang ($why)")
    }

    /**
     * The page was left without playing: close the warm engine after the keep-alive, so a brief re-open
     * can reuse it. If it meanwhile was claimed by [take], [take] already cleared [held] and this is a no-op.
     */
    fun leave() {
        synchronized(lock) {
            if (held == null) return
            // Calling [leave] again restarts the countdown: leaving at 0 s and again at 30 s
            // closes at 90 s with the default [KEEP_MS].
            drop?.cancel()
            drop =
                scope.launch {
                    delay(keepMs)
                    val h =
                        synchronized(lock) {
                            // Whatever is held when the timer fires is closed; [want], [take] and
                            // [clear] each cancel this job before they change [held].
                            val t = held
                            held = null
                            drop = null
                            t
                        }
                    if (h != null) {
                        log("MT warm engine closed lang=${h.lang}: the page was left without playing")
                        shut(h)
                    }
                }
        }
    }

    /** Claim the warm engine for [lang] for playback; null if not warming it. After a successful take the
     * caller owns the engine; a failed take leaves it held to [leave]/[clear]. */
    fun take(lang: String): Deferred<E>? = synchronized(lock) {
        val h = held
        if (h != null && h.lang == lang) {
            // Clearing [held] hands ownership to the caller, so a later [clear] or [leave] cannot
            // close the engine it now uses.
            held = null
            drop?.cancel()
            drop = null
            h.engine
        } else {
            null
        }
    }

    /** Close whatever is held and cancel any timer. */
    fun clear() {
        val stale: Held<E>?
        synchronized(lock) {
            drop?.cancel()
            drop = null
            stale = held
            held = null
        }
        if (stale != null) shut(stale)
    }

    /**
     * Close [h]'s engine: directly if it built, else cancel the build and close the engine only if it
     * still completes normally. If the build fails or is cancelled, there is nothing to close.
     */
    private fun shut(h: Held<E>) {
        // isCancelled is also true for a build that failed, so only a build that succeeded reaches
        // getCompleted here, and an exception from [close] is swallowed.
        if (h.engine.isCompleted && !h.engine.isCancelled) {
            try {
                close(h.engine.getCompleted())
            } catch (_: Throwable) {
            }
        } else {
            // The handler is attached before the cancel, so a build that still finishes normally
            // despite the cancel gets closed. A cancelled or failed build passes a non-null cause
            // and is left alone.
            h.engine.invokeOnCompletion { cause ->
                if (cause == null) {
                    try {
                        close(h.engine.getCompleted())
                    } catch (_: Throwable) {
                    }
                }
            }
            h.engine.cancel()
        }
    }

    companion object {
        /** How long the warm engine lingers after the page is left, so a re-open can reuse it. */
        const val KEEP_MS = 60_000L

        /**
         * True if the engine should be warmed for [lang] given the current [verdict]: there must be a
         * language, and the verdict must not be [Verdict.NO].
         */
        fun shouldWarm(lang: String?, verdict: Verdict): Boolean = lang != null && verdict != Verdict.NO
    }
}
