package com.taldeno.gameday.ui

/** A feature shown as a row; [soon] marks one that isn't available yet. */
internal data class Perk(val name: String, val soon: Boolean = false)
