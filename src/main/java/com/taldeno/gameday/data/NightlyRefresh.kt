package com.taldeno.gameday.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * Runs the night: every due part in turn.
 *
 * It stops rather than racing when something else needs the app ([busy] names it), and it stops
 * for the night when the provider refuses a check.
 */
class NightlyRefresh(
    private val clock: () -> Long,
    private val busy: () -> String?,
    private val stamps: () -> NightlyPlan.Stamps,
    private val part: suspend (NightlyPart) -> String,
    private val log: (String) -> Unit,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val channelLock: Mutex = ChannelDownloads.lock,
) {
    class Result(val ran: List<NightlyPart>, val stopped: String?)

    suspend fun run(): Result {
        /**
         * Checked before any work, so a busy app yields an empty result naming the reason and no
         * stamps or plan are read.
         */
        busy()?.let { reason ->
            log("skipped: $reason")
            return Result(emptyList(), reason)
        }
        try {
            ProviderGuard.check()
        } catch (e: ProviderGuard.Paused) {
            log("skipped: $PAUSED (refused us earlier)")
            return Result(emptyList(), PAUSED)
        }
        /**
         * An empty plan is a normal finish with no stop reason, unlike the two skips above.
         */
        val due = NightlyPlan.due(stamps(), clock())
        if (due.isEmpty()) {
            log("nothing due; every list is as fresh as the app keeps it")
            return Result(emptyList(), null)
        }
        log("due: ${due.joinToString { it.label }}")

        val ran = mutableListOf<NightlyPart>()
        due.forEachIndexed { index, part ->
            // A short pause between parts.
            if (index > 0) pause(5_000)
            // Checked again after the pause, since the app may have become busy while waiting.
            busy()?.let { reason ->
                // Something that needs the app came up between parts: stop here.
                log("stopped before ${part.label}: $reason")
                return Result(ran, reason)
            }
            // Channels yield to a download the app already has running.
            val exclusive = part == NightlyPart.CHANNELS
            // tryLock never waits, so a running channel download is never raced. Skipping here
            // returns before the try, so the finally never unlocks a lock this run does not hold.
            if (exclusive && !channelLock.tryLock()) {
                log("${part.label}: skipped; the app is downloading them")
                return@forEachIndexed
            }
            val t0 = System.nanoTime()
            try {
                // Checked again before every part, so a refusal stops the rest of the night.
                ProviderGuard.check()
                val detail = this.part(part)
                ran += part
                log("${part.label}: $detail in ${(System.nanoTime() - t0) / 1_000_000} ms")
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general Exception catch, so cancelling the
                // run ends it instead of being logged as a failed part.
                throw e
            } catch (e: ProviderGuard.Paused) {
                log("${part.label}: the provider refused (${e.code}); stopping for tonight")
                return Result(ran, PAUSED)
            } catch (e: Exception) {
                // A failed part does not stop the rest. Only the class is logged, not the message.
                log("${part.label} failed: ${e::class.java.simpleName}")
            } finally {
                // Only the exclusive part took the lock, and a refusal or failure still releases
                // it here.
                if (exclusive) channelLock.unlock()
            }
        }
        return Result(ran, null)
    }

    companion object { const val PAUSED = "the provider is paused" }
}
