package com.taldeno.gameday.settings

/**
 * The facts that decide which rows a listing holds.
 */
data class SettingsFacts(
    val countries: Boolean = true,
    val locals: Boolean = false,
    val proLaunched: Boolean = false,
    val licensed: Boolean = false,
    val phonePaired: Boolean = false,
    val labsOn: Boolean = false,
    val languageOnTv: Boolean = false,
)
