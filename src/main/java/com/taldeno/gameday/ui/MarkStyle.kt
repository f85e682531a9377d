package com.taldeno.gameday.ui

import androidx.compose.ui.graphics.Color

/**
 * A glyph frame's styling: optional fill, ring and hollow colours, and whether a spinner is drawn.
 */
data class MarkStyle(val fill: Color? = null, val ring: Color? = null, val hollow: Color? = null, val spinner: Boolean = false)
