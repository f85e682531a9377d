/*
 * Renders the header token for the "Likely" section, marked as a MAYBE token, using the translated
 * word when one exists.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.taldeno.gameday.tracks.translate.TranslateWords

internal class LikelyTokenContent(private val words: TranslateWords) :
    Function2<Composer, Int, kotlin.Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Skips when the low two flag bits equal 2 and the composer allows skipping.
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(994632956, p2, -1,
            "com.taldeno.gameday.ui.VodGridScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VodScreens.kt:293)")
      }
      val likely = words.likely
      // Falls back to "Likely" when the translated words have no value for it.
      LangToken_JHQioms(likely ?: "Likely", TokenKind.MAYBE, null, 0L, p1, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
