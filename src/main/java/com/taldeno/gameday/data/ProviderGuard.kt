package com.taldeno.gameday.data

import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Stops us hammering a provider that just told us to stop.
 *
 * This holds ONE pause for the whole process, not one per provider.
 */
object ProviderGuard {

    private const val PAUSE_MS = 30 * 60_000L

    @Volatile private var pausedUntil = 0L
    @Volatile private var pausedFor = 0

    /**
     * Why we have stopped, as the screen reads it out of [Paused]'s message:
     * a 403 is a refusal, anything else is rate limiting.
     */
    private fun message(until: Long, code: Int): String {
        // Formatted in the device's zone, e.g. a pause ending at 14:05 local reads "2:05 PM".
        val resumes = Instant.ofEpochMilli(until)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("h:mm a"))
        return if (code == 403)
            "your provider refused the app; trying again at $resumes · " +
                "or change Player identity in Settings › Account & Pro"
        else "your provider is limiting requests; trying again at $resumes"
    }

    /** Throw fast if a provider already told us to back off. */
    fun check() {
        // Read once so the time compared and the time reported agree if another thread records
        // meanwhile.
        val until = pausedUntil
        if (System.currentTimeMillis() < until) throw Paused(until, pausedFor)
    }

    /** Clears any pause; for tests. */
    internal fun resetForTest() { pausedUntil = 0L; pausedFor = 0 }

    /** Record a response; throws only when it is a provider telling us to stop. */
    @Throws(Paused::class)
    fun record(code: Int) {
        // Only 403 and 429 start a pause; every other code passes without effect.
        if (code == 403 || code == 429) {
            pausedFor = code
            // A new 403 or 429 always restarts the full 30 minutes, replacing any earlier pause.
            pausedUntil = System.currentTimeMillis() + PAUSE_MS
            throw Paused(pausedUntil, code)
        }
    }

    /**
     * An IOException, so callers that already handle network failures catch it too.
     */
    class Paused(val until: Long, val code: Int = 0) : IOException(message(until, code))
}
