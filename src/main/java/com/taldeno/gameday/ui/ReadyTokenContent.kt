/*
 * Renders the header token for the "Ready" section as a YES token labelled with the native word.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.taldeno.gameday.tracks.translate.TranslateWords

internal class ReadyTokenContent(private val words: TranslateWords) :
    Function2<Composer, Int, kotlin.Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Skips when the low two flag bits equal 2 and the composer allows skipping.
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1046696543, p2, -1,
            "com.taldeno.gameday.ui.VodGridScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VodScreens.kt:284)")
      }
      // Unlike the Likely token, it uses words.native directly, with no fallback text.
      LangToken_JHQioms(words.native, TokenKind.YES, null, 0L, p1, 48, 12)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
