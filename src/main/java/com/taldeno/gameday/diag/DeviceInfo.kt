package com.taldeno.gameday.diag

/**
 * What the device reports about itself.
 */
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val android: String,
    val sdk: Int,
    val fireOs: String?,
    /** Free app storage, in MB. */
    val freeMb: Long,
)
