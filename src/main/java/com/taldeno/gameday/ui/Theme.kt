package com.taldeno.gameday.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalTextStyle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.ProvideTextStyle
import androidx.tv.material3.darkColorScheme

import com.taldeno.gameday.GameView
import com.taldeno.gameday.R

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Shown in place of a hidden score. */
const val HIDDEN_SCORE = "\u2013"

/** The bundled Geist font, one file per weight; Black reuses the ExtraBold file. */
val Geist = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_medium, FontWeight.Medium),
    Font(R.font.geist_semibold, FontWeight.SemiBold),
    Font(R.font.geist_bold, FontWeight.Bold),
    Font(R.font.geist_extrabold, FontWeight.ExtraBold),
    Font(R.font.geist_extrabold, FontWeight.Black),
)

/** OpenType feature tag for tabular figures: every digit takes the same advance. */
const val TABULAR = "tnum"

/**
 * Hour without leading zero and an AM/PM marker, for example 3:05 PM; the marker follows the
 * default locale.
 */
private val clock = DateTimeFormatter.ofPattern("h:mm a")

/** Tells whether a game's score should be hidden; by default nothing is hidden. */
val LocalHideScore: ProvidableCompositionLocal<(GameView) -> Boolean> =
    staticCompositionLocalOf { { _: GameView -> false } }

/** The local start label for [start], relative to [date] when given. */
fun localStart(start: Instant, date: LocalDate? = null): String = startLabel(start, date = date)

/** Now, for the header clock. */
fun nowClock(): String = LocalTime.now().format(clock)

/**
 * The dark scheme is built from Palette, so every screen gets the same accent, background, card
 * and text colours without setting them itself.
 */
@Composable
fun GameDayTheme(content: @Composable () -> Unit) {
    // Only the colours listed below are set; any other colour role keeps the dark scheme's default
    // value.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.accent,
            background = Palette.bg,
            onBackground = Palette.text,
            surface = Palette.card,
            onSurface = Palette.text,
        ),
    ) {
        // Supply Geist as the default font for the whole tree.
        ProvideTextStyle(LocalTextStyle.current.copy(fontFamily = Geist)) { content() }
    }
}

/** The Yagi wordmark at the given height. */
@Composable
fun YagiWordmark(height: Dp = 26.dp, modifier: Modifier = Modifier) {
    // The height is fixed and the width follows from the drawable's aspect ratio.
    Image(
        painter = painterResource(R.drawable.yagi_wordmark),
        contentDescription = "Yagi TV",
        modifier = modifier.height(height),
    )
}
