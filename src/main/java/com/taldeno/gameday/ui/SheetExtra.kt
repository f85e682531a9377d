package com.taldeno.gameday.ui

/** @property onHold optional action for holding the row; null by default. */
data class SheetExtra(
    val label: String,
    val selected: Boolean,
    val note: String?,
    val onPick: (() -> Unit)?,
    val onHold: (() -> Unit)? = null,
)
