package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.ZoneState

import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * Must run in a coroutine; it updates all four states and never throws except on cancellation.
 */
suspend fun resolveZone(
    access: CatchUpAccess,
    zoneState: MutableState<ZoneId?>,
    zoneLoaded: MutableState<ZoneState>,
    restartWanted: MutableState<Boolean>,
    notice: MutableState<Notice?>,
) {
    // Ask once and record the outcome either way. Any failure counts as
    // "no zone", so catch-up stays off.
    val id = try {
        access.zone()
    } catch (e: CancellationException) {
        // Rethrowing cancellation keeps the coroutine cancellable; catching it as an ordinary
        // failure would record "no zone" after the caller had already gone away.
        throw e
    } catch (_: Exception) {
        null
    }
    zoneState.value = id
    // Written after zoneState so a reader seeing KNOWN also finds the id set.
    zoneLoaded.value = if (id != null) ZoneState.KNOWN else ZoneState.NONE

    // A requested start-over that can't be honored gets an urgent notice.
    if (id == null && restartWanted.value) {
        notice.value = Notice(
            text = "Catch-up isn't available from this server right now",
            kind = NoticeKind.Urgent,
        )
    }
    // Without a zone the start-over request is dropped.
    if (id == null) restartWanted.value = false
}
