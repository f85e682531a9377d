package com.taldeno.gameday.ui

/** One of a held card's choices. */
class HoldChoice(
    val label: String,
    val detail: String? = null,
    val onPick: () -> Unit,
)
