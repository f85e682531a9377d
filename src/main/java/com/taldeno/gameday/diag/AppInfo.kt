package com.taldeno.gameday.diag

/**
 * What's installed and how it's set up.
 */
data class AppInfo(
    val version: String,
    val build: Int,
    val namingProfile: String,
    val leaguesOn: List<String>,
    val pro: String,
    val timeshiftOn: Boolean,
    val lastRateKbps: Long?,
    val profiles: Int = 1,
    val profileIndex: Int = 1,
)
