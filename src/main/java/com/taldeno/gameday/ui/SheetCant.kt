/*
 * Plain holder pairing an MtLanguage and English text with sheet callbacks.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.translate.MtLanguage

/**
 * Each switch field is nullable on its own, while onWatchIn is required.
 */
class SheetCant(
    val lang: MtLanguage,
    val english: String,
    val switchLabel: String?,
    val switchDetail: String?,
    val onSwitch: (() -> Unit)?,
    val onWatchIn: () -> Unit,
)
