/*
 * Holds one serializable calendar entry: a label, Long start and end, and optional grouping, venue
 * and major flag.
 */
package com.taldeno.gameday.walls

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without the defaulted fields, but it needs label, start and end.
 */
@Serializable
data class CalEntry(
    val label: String,
    val start: Long,
    val end: Long,
    val id: String? = null,
    val group: String? = null,
    val groupValue: String? = null,
    val value: String? = null,
    val major: Boolean = false,
    val venue: String? = null,
)
