/*
 * Works out the time zone a panel's server really uses, and converts start instants to and from
 * that zone's minute stamps. The zone comes from a JSON body or its server_info object: the
 * timezone field is trusted unless the panel's local "now" stamp, set against its epoch timestamp,
 * implies an offset 15 minutes or more away.
 */
package com.taldeno.gameday.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ServerClock {
  private val json = Json { ignoreUnknownKeys = true; isLenient = true }

  private const val TOLERANCE_S = 15 * 60

  // start stamp, eg "2026-04-19:01-00"
  private val START: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.ROOT)

  // a panel's own "now" stamp in ITS OWN zone, eg "2026-06-11 12:38:53"
  private val TIME_NOW: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

  fun zone(body: String): ZoneId? = zone(
    (runCatching { json.parseToJsonElement(body.trim()) }.getOrNull() as? JsonObject)?.get("server_info") as? JsonObject
  )

  // trimmed value of key, or null when missing, JSON null or blank
  private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()?.ifEmpty { null }

  fun zone(info: JsonObject?): ZoneId? {
    info ?: return null
    val z = info.str("timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: return null

    // When either check field is missing, the timezone field is used unchecked.
    val epochNow = info.str("timestamp_now")?.toLongOrNull() ?: return z
    val localNow = info.str("time_now") ?: return z
    // Reading the local stamp as UTC and subtracting the real epoch leaves the panel's offset in
    // seconds, e.g. local 12:00 at 10:00 UTC gives 7200.
    val panelInstant = runCatching {
      LocalDateTime.parse(localNow, TIME_NOW).toEpochSecond(ZoneOffset.UTC) - epochNow
    }.getOrElse { return z }
    val instant = Instant.ofEpochSecond(epochNow)
    val own = z.rules.getOffset(instant).totalSeconds

    if (abs(panelInstant - own) < TOLERANCE_S) return z

    // the panel's clock disagrees with its timezone field: use its own offset, snapped to 15 minutes
    val snapped = (panelInstant / 900.0).roundToInt() * 900
    // An offset of 19790 s rounds to 22 quarter-hours, 19800 s (+05:30); beyond ±18 hours
    // ofTotalSeconds throws, giving null.
    return runCatching { ZoneOffset.ofTotalSeconds(snapped) }.getOrNull()
  }

  fun startString(start: Instant, zone: ZoneId): String = start.atZone(zone).format(START)

  fun parseStart(s: String, zone: ZoneId): Instant? = runCatching {
    // A stamp inside a fall-back overlap resolves to its later offset.
    LocalDateTime.parse(s, START).atZone(zone).withLaterOffsetAtOverlap().toInstant()
  }.getOrNull()
}
