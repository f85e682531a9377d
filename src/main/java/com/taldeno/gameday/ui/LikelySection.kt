/*
 * Draws the "Likely" section of the VOD grid as one grid item: a header with a translated token, a
 * title counting the second list of the section pair, and a fixed subtitle.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.TranslateWords

internal class LikelySection(
    private val sections: Pair<List<VodItem>, List<VodItem>>,
    private val words: TranslateWords
) : Function3<LazyGridItemScope, Composer, Int, kotlin.Unit> {
  override fun invoke(
      p1: LazyGridItemScope,
      p2: Composer,
      p3: Int
  ) {
    // Skips when bit 0x10 of the flags is set, bit 0x1 is clear and the composer allows skipping.
    if ((p3 and 0x11) == 16 && p2.skipping) {
      p2.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-385769112, p3, -1,
            "com.taldeno.gameday.ui.VodGridScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VodScreens.kt:292)")
      }
      // Only the second list is read; if it has 3 items, the title is "Likely  ·  3".
      GridSection(rememberComposableLambda(994632956, true, LikelyTokenContent(words), p2, 54),
          "Likely  \u00b7  " + sections.second.size,
          "MKV or multi-sub releases usually carry English subtitles. Opening one checks it.", p2, 390)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
