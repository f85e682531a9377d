/*
 * Draws a profile's preset avatar as a filled circle with a smaller translucent disc centred
 * inside it. The outer colour is picked from a fixed palette by the preset number.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.taldeno.gameday.profiles.ProfileAvatars

private val AVATAR_COLOURS = listOf(
    Color(0xFFD4FF3A), Color(0xFF5EC8FF), Color(0xFFFF8A5E), Color(0xFFB48CFF),
    Color(0xFF5EE0A0), Color(0xFFFFD15E), Color(0xFFFF6BA8), Color(0xFF9AA3AD),
)

/** A profile's preset avatar: a coloured disc, one colour per preset. */
@Composable
fun ProfileAvatar(avatar: Int, size: Dp) {
    // The preset is clamped by ProfileAvatars first and then taken modulo the palette size, so a
    // clamped value of 8 or more still lands in the eight colours; for example, 9 picks index 1.
    val colour = AVATAR_COLOURS[ProfileAvatars.clamp(avatar) % AVATAR_COLOURS.size]
    Box(Modifier.size(size).background(colour, CircleShape), contentAlignment = Alignment.Center) {
        // The inner disc is 36% of the outer size; for example, about 10 dp inside a 28 dp avatar
        // (28 × 0.36 = 10.08).
        Box(Modifier.size(size * 0.36f).background(Palette.bg.copy(alpha = 0.55f), CircleShape))
    }
}
