package com.taldeno.gameday.walls

import kotlinx.serialization.Serializable

/** A serializable reminder; [every] defaults to false when absent. */
@Serializable
data class Reminder(
    val id: String,
    val kind: WallKind,
    val name: String,
    val start: Long,
    val timed: Boolean,
    val day: String,
    val every: Boolean = false,
)
