package com.taldeno.gameday

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.taldeno.gameday.home.VodSummary
import java.time.Instant

/** Builds the Home [VodSummary] from the library's items, the shows and
 *  My List; if that fails, the current value of [scope] is kept. */
internal fun computeVodSummary(
    scope: ProduceStateScope<VodSummary>,
    shows: List<WatchEntry>,
    vodState: State<VodState>,
): VodSummary = runCatching {
    // Both reads take vodState.value separately, so an update between them can pair items and
    // myList from different states.
    val resumes = vodState.value.items.values
    // Instant.now() is read on every run, so a summary built from the same inputs can still differ
    // over time.
    VodSummary.of(resumes, shows, vodState.value.myList, Instant.now())
}.getOrElse { scope.value }
