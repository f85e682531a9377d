package com.taldeno.gameday.data

import kotlinx.serialization.Serializable

/** One published release. */
@Serializable
data class Release(
    val versionName: String = "",
    val versionCode: Int = 0,
    val date: String = "",
    val sizeMb: Double = 0.0,
    val apk: String = "yagi-tv.apk",
    val bytes: Long = 0,
    val sha256: String = "",
)
