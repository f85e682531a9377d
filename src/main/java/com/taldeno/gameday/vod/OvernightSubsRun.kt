package com.taldeno.gameday.vod

/**
 * ONE title pass for the night header: pick a target, run it, record the verdict, log.
 * Testable by parameter injection: [probe] reads one file's tracks, [busy] is the lock-held
 * check (a non-null reason skips the pass), [stopped] says the provider must not be asked
 * again tonight, [tried]/[now] are the process memory.
 *
 * This pass only takes titles with NO verdict yet.
 */
class OvernightSubsRun(
    private val queue: () -> List<QueueTitle>,
    private val index: TranslateIndex,
    private val probe: suspend (QueueFile) -> FileTracks?,
    private val busy: () -> String?,
    private val stopped: () -> Boolean,
    /** The process-memory attempt records: key → millis of the last try (lost on restart). */
    private val tried: MutableMap<String, Long>,
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = {},
) {
    class Result(
        val title: QueueTitle?,
        val check: TitleCheck?,
        /** True when the night must hand the connection back. */
        val backOff: Boolean,
        /** Why NO title pass ran (lock held / stop asked / nothing to check), else null. */
        val skipped: String?,
    )

    suspend fun run(): Result {
        busy()?.let { why ->
            log("SUBS NIGHT skipped: $why")
            return Result(null, null, false, why)
        }
        /**
         * Unlike a held lock, a stop asks the night to back off, since the provider is not to be
         * asked again tonight.
         */
        if (stopped()) {
            log("SUBS NIGHT skipped: the provider refused earlier or the connection is in use; back tomorrow night")
            return Result(null, null, true, "stopped")
        }
        /**
         * Only the first unanswered title in the order is walked, one title per pass.
         */
        val title = OvernightSubs.order(queue(), ::answered).firstOrNull()
            ?: run {
                log("SUBS NIGHT nothing to check: every queued title is answered")
                return Result(null, null, false, "nothing to check")
            }
        var files = 0
        val check = OvernightSubs.check(
            title,
            probe = { file -> files++; probe(file) },
            // Either condition stops the walk before the next file.
            stopped = { busy() != null || stopped() },
        )
        // A title whose whole walk could not give a verdict was ATTEMPTED too, so it is
        // remembered and not re-walked within RETRY_MS. A stop is not an attempt.
        val verdict = check.verdict
        if (verdict != null) {
            index.record(title.kind, title.titleKey, verdict, "night")
        } else if (busy() == null && !stopped()) {
            tried[key(title)] = now()
        }
        log(OvernightSubs.logLine(title, check, files))
        /**
         * Checked again because the provider may have refused during this walk; backOff then tells
         * the night to release the connection.
         */
        if (stopped()) {
            log("SUBS NIGHT stopped: the provider refused or the connection is in use; back tomorrow night")
            return Result(title, check, true, null)
        }
        return Result(title, check, false, null)
    }

    private fun key(t: QueueTitle) = TranslateIndex.key(t.kind, t.titleKey)

    /**
     * "Answered" for night purposes = has a normalized verdict (index), OR the night already
     * tried it within [RETRY_MS]. The attempt record is process memory, cleared by restart.
     */
    private fun answered(t: QueueTitle): Boolean {
        if (index.get(key(t)) != null) return true
        val last = tried[key(t)] ?: return false
        val age = now() - last
        // A negative age (clock moved back) or one at RETRY_MS or more counts as unanswered, so
        // the title can be walked again.
        return age in 0 until RETRY_MS
    }

    companion object {
        /**
         * 604,800,000 ms is 7 × 24 × 3,600,000, so an inconclusive title is not re-walked for
         * seven days unless the process restarts.
         */
        const val RETRY_MS = 604_800_000L
    }
}
