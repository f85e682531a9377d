package com.taldeno.gameday.data

import android.content.SharedPreferences
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// remembers the panel's zone and the timeshift form, in the given prefs
class ServerZoneStore(
  private val prefs: SharedPreferences,
  // asks the panel for its zone; null when it gives none
  private val fetch: suspend () -> ZoneId?,
  private val now: () -> Long = System::currentTimeMillis,
) {
  private val lock = Mutex()

  // MIN_VALUE: not asked yet
  @Volatile private var lastAsk = Long.MIN_VALUE

  fun saved(): ZoneId? = prefs.getString(ZONE, null)?.let(::parse)

  // the zone id given at sign-in, stamped with the time
  fun saveFromSignIn(zone: String?) {
    // commit, not apply, so the sign-in zone is on disk before returning; a null zone is stored as
    // blank and reads back as null.
    prefs.edit().putString(ZONE, zone ?: "").putLong(AT, now()).commit()
  }

  // saved zone while fresh; otherwise asks the panel, at most once per RETRY_MS
  suspend fun zone(): ZoneId? = lock.withLock {
    val saved = prefs.getString(ZONE, null)
    // A missing stamp reads as 0, giving a huge age, so the zone counts as stale.
    val age = now() - prefs.getLong(AT, 0L)
    // fresh enough: use the saved one
    if (saved != null && age in 0 until MAX_AGE_MS) return@withLock parse(saved)

    // asked recently: don't ask again yet
    if (lastAsk != Long.MIN_VALUE && now() - lastAsk in 0 until RETRY_MS) return@withLock saved?.let(::parse)
    // Stamped before the fetch so a failed ask also waits out RETRY_MS.
    lastAsk = now()

    // a failed ask keeps whatever was saved
    val fresh = try {
      fetch()
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine still cancels.
      throw e
    } catch (_: Exception) {
      return@withLock saved?.let(::parse)
    }
    // an answer, even null, is saved with its time
    prefs.edit().putString(ZONE, fresh?.id ?: "").putLong(AT, now()).apply()
    fresh
  }

  var form: TimeshiftForm
    // PATH when unset or unknown
    get() = prefs.getString(FORM, null)?.let { name -> TimeshiftForm.entries.find { it.name == name } }
      ?: TimeshiftForm.PATH
    set(v) = prefs.edit().putString(FORM, v.name).apply()

  // forget the zone and form, and allow an ask right away
  fun clear() {
    prefs.edit().remove(ZONE).remove(AT).remove(FORM).commit()
    // Reset so the next zone() asks immediately.
    lastAsk = Long.MIN_VALUE
  }

  private fun parse(s: String): ZoneId? = s.takeIf(String::isNotBlank)?.let { runCatching { ZoneId.of(it) }.getOrNull() }

  companion object {
    const val ZONE = "server_zone"
    const val AT = "server_zone_at"
    const val FORM = "timeshift_form"

    const val MAX_AGE_MS = 7 * 24 * 3600_000L

    const val RETRY_MS = 30 * 60_000L
  }
}
