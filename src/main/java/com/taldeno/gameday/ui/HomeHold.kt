package com.taldeno.gameday.ui

/** A card being held: its title, its choices, and an optional line after them. */
internal class HomeHold(
    val title: String,
    val choices: List<HoldChoice>,
    val after: String?,
)
