/*
 * Renders the "watch in" button on the movie details screen for the viewer's language. The button
 * is tied to a focus requester so other code can move focus onto it. Its click handler opens
 * translation navigation for the item's kind and id.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage

internal class MovieWatchInContent(
    private val viewer: MtLanguage,
    private val watchInFocus: FocusRequester,
    private val item: VodItem
) : Function2<Composer, Int, kotlin.Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(2017242464, p2, -1,
            "com.taldeno.gameday.ui.MovieDetailsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VodScreens.kt:504)")
      }
      val language = viewer
      // The button takes this modifier, so a focus request on watchInFocus lands on it.
      val modifier = Modifier.focusRequester(watchInFocus)
      // The replace group keeps the remembered click handler in its own slot group.
      p1.startReplaceGroup(-2000454826)
      val itemChanged = p1.changed(item)
      // The click handler is remembered and only rebuilt when the item changes.
      var remembered = p1.rememberedValue()
      // The handler is also built on first composition, when the slot still holds Composer.Empty.
      if (itemChanged || remembered === Composer.Empty) {
        // Reads kind and id from the item captured when the handler was built.
        val open: () -> Unit = { TranslateNav.open(item.kind, item.id) }
        remembered = open
        p1.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      p1.endReplaceGroup()
      // Both trailing flag arguments are passed as 0.
      WatchInButton(language, modifier, onClick, p1, 0, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
