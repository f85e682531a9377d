/*
 * Draws the "Ready" section of the VOD grid as a grid item. It shows a translated token, a title
 * counting the first list of the section pair, and a subtitle that depends on whether that list is
 * empty.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateWords

internal class ReadySection(
    private val sections: Pair<List<VodItem>, List<VodItem>>,
    private val lang: MtLanguage,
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
        traceEventStart(-1730821875, p3, -1,
            "com.taldeno.gameday.ui.VodGridScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VodScreens.kt:283)")
      }
      // Only the first list is read. If it is empty, the title is "Ready  ·  0" with the "Nothing
      // checked yet" subtitle; if it has 5 items, the title is "Ready  ·  5" and the subtitle
      // names lang.name.
      GridSection(rememberComposableLambda(-1046696543, true, ReadyTokenContent(words), p2, 54),
          "Ready  \u00b7  " + sections.first.size,
          if (sections.first.isEmpty())
            "Nothing checked yet in here: titles you open are checked, and overnight if it's on."
          else "Checked: these play with " + lang.name + " subtitles", p2, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
