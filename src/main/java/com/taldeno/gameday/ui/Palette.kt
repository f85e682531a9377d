package com.taldeno.gameday.ui

import androidx.compose.ui.graphics.Color

/** The app's colors: dark ground, paper-white type, one accent. */
object Palette {
    /**
     * Colors are 0xAARRGGBB; the leading byte is alpha.
     */
    val bg = Color(0xFF0E0F11)
    val card = Color(0xFF1A1C20)
    val cardFocused = Color(0xFF202328)
    val accent = Color(0xFFD4FF3A)
    val onAccent = Color(0xFF0E0F11)
    /** Alias of [accent]. */
    val live = accent
    val focusRing = Color(0xFFF2F3F5)
    val error = Color(0xFFFF6B5E)
    val text = Color(0xFFF2F3F5)
    val dim = Color(0xFF8A9099)
    /**
     * Same hue as bg with partial alpha, so the panel lets the picture show through a little.
     */
    val panel = Color(0xF00E0F11)
    val smoke = Color(0xCC0E0F11)
    /**
     * Alpha 0x1F is about 12% of paper white.
     */
    val hairline = Color(0x1FF2F3F5)
    /** 72% paper. */
    val paper72 = Color(0xB8F2F3F5)
    /** 30% paper. */
    val paper30 = Color(0x4DF2F3F5)
    /** 45% paper. */
    val paper45 = Color(0x73F2F3F5)
    /** 10% paper. */
    val paper10 = Color(0x1AF2F3F5)
    /** 8% paper. */
    val paper08 = Color(0x14F2F3F5)
    /** 16% error. */
    val error16 = Color(0x29FF6B5E)
    /** A step up from [bg], for alternate grounds. */
    val bgAlt = Color(0xFF15171A)
    /** Outlines of resting cards, 20% paper. */
    val border = Color(0x33F2F3F5)
    /** Warm highlight on category tiles. */
    val gold = Color(0xFFFFC94D)
    /** Raised sheets over the ground. */
    val surfaceA = Color(0xFF17191C)
    /** Resting buttons on a [surfaceA] sheet. */
    val surfaceB = Color(0xFF24272C)
}
