/*
 * Shared match helpers: the US Eastern zone, break-phrase tokens, and converting an instant to the
 * calendar day at another time's offset.
 */
package com.taldeno.gameday.match

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

val US_EASTERN: ZoneId = ZoneId.of("America/New_York")
internal val BREAKS = listOf(" stumps ", " lunch ", " tea ", " dinner ", " rain ", " innings break ", " bad light ", " wet outfield ", " delay")

internal fun Instant.venueDay(time: OffsetDateTime) = atOffset(time.offset).toLocalDate()
