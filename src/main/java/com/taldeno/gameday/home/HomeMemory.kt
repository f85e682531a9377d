/*
 * Holds per-event usage counts and a watch log as state flows, saving each change to
 * SharedPreferences once storage is bound. Before attach runs, prefs is null, so note and played
 * update the flows but persist nothing. Each update computes its new value atomically, then writes
 * it encoded with apply.
 */
package com.taldeno.gameday.home

import android.content.SharedPreferences
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet

object HomeMemory {

    private const val USAGE = "home_usage"
    private const val PLAYS = "home_watch_log"

    @Volatile private var prefs: SharedPreferences? = null

    private val _usage = MutableStateFlow<Map<UseEvent, Int>>(emptyMap())
    val usage: StateFlow<Map<UseEvent, Int>> = _usage

    private val _log = MutableStateFlow(WatchLog(emptyList()))
    val log: StateFlow<WatchLog> = _log

    /** Binds storage and loads the saved usage counts and watch log; safe to call repeatedly. */
    fun attach(p: SharedPreferences) {
        prefs = p
        _usage.value = UsageCodec.parse(p.getString(USAGE, null))
        _log.value = WatchLog.parse(p.getString(PLAYS, null))
    }

    fun note(e: UseEvent) {
        // updateAndGet may rerun the lambda under contention, so UsageCodec.plus must not have
        // side effects.
        val updated = _usage.updateAndGet { UsageCodec.plus(it, e) }
        prefs?.edit()?.putString(USAGE, UsageCodec.encode(updated))?.apply()
    }

    /** Counts the event only if it has never been counted before. */
    fun noteOnce(e: UseEvent) {
        if ((_usage.value[e] ?: 0) == 0) note(e)
    }

    fun played(key: String, at: Instant = Instant.now()) {
        val updated = _log.updateAndGet { it.with(key, at) }
        prefs?.edit()?.putString(PLAYS, updated.encode())?.apply()
    }
}
