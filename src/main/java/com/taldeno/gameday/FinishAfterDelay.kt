package com.taldeno.gameday

import com.taldeno.gameday.sports.JustFinished
import com.taldeno.gameday.sports.SportsFeed
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun finishAfterDelay(model: AppViewModel, now: Instant, at: Instant) {
    // Wait until the next game is due to drop off, but never less than a second.
    delay(Duration.between(now, at).toMillis().coerceAtLeast(1_000L))
    // Read the time again after the delay, because the wait may overrun and later steps must see
    // the actual moment.
    val nowAfter = Instant.now()
    model.games = SportsFeed.shown(model.fetched, nowAfter) { model.finishClock.endedAt(it) ?: JustFinished.scheduledEnd(it) }
    model.rebuild()
    // Runs after rebuild so the next drop is scheduled from the list just shown.
    model.dropFinishedLater(nowAfter)
}
