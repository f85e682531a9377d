/*
 * Builds the full-screen TV dialog for picking subtitle translation languages: a header, an
 * optional "Suggested" heading, one row per language, an "All languages" heading where suggested
 * rows end, then a Done button and a footnote. Each row merges its installed model, live download
 * progress, free storage and the pending-removal flag into an MtRow, and that row's action decides
 * what OK does. The confirming state is shared by all rows and holds at most one language code, so
 * starting a removal on one row replaces any pending removal on another.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.focus.focusRequester
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.tracks.translate.MtRow
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.tracks.translate.MtDownload
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.MtListRow
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TranslatedSubsDialogContent(
  listState: LazyListState,
  onTv: MtOnTv?, languages: List<MtLanguage>, rows: List<MtListRow>, downloads: State<Map<String, MtDownload>>,
  requesters: HashMap<String, FocusRequester>, scope: CoroutineScope, keys: List<String>,
  context: Context, onDismiss: () -> Unit, confirming: MutableState<String?>,
) {
  Box(Modifier.fillMaxSize().background(Palette.bg), contentAlignment = Alignment.TopStart) {
  LazyColumn(Modifier.fillMaxSize(), state = listState,
    contentPadding = PaddingValues(horizontal = 40.dp, vertical = 24.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp)) {
    item(key = "#head") { TranslatedSubsItem(onTv, languages) }
    rows.forEachIndexed { index, row ->
      if (index == 0 && row.suggested) item(key = "#suggested") { SuggestedLabel() }
      if (!row.suggested && index > 0 && rows[index - 1].suggested)
        item(key = "#all") { AllLabel() }
      // Language codes serve as item keys, so they must be unique and must not clash with the
      // "#"-prefixed keys of the fixed items.
      item(key = row.lang.code) {
        TranslatedSubsRow(row, onTv, rows, index, scope, keys, listState, requesters,
          context, downloads, confirming)
      }
    }
    item(key = "#done") { TranslatedSubsDone(onDismiss) }
    item(key = "#foot") { FootNote() }
  }
  // canScrollForward is read from the list state, so the "more below" hint disappears once the
  // list reaches its end.
  if (listState.canScrollForward) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
    .height(72.dp)
    .background(Brush.verticalGradient(listOf(Color.Transparent, Palette.bg))),
    contentAlignment = Alignment.BottomStart) {
    Text("More languages below", Modifier.padding(start = 40.dp, bottom = 10.dp),
      color = Palette.paper72, fontSize = 12.sp)
  }
  }  // end themed Box
}

@Composable
private fun SuggestedLabel() = ListHeading("Suggested")

@Composable
private fun AllLabel() = ListHeading("All languages")

/** One language: OK downloads it, stops its download, or (pressed twice) removes it; ← → jump a letter. */
@Composable
private fun TranslatedSubsRow(
  row: MtListRow, onTv: MtOnTv?, rows: List<MtListRow>, index: Int, scope: CoroutineScope, keys: List<String>,
  listState: LazyListState, requesters: HashMap<String, FocusRequester>, context: Context,
  downloads: State<Map<String, MtDownload>>, confirming: MutableState<String?>,
) {
  val lang = row.lang
  // While onTv is still null, the installed model and free space are passed as null. A row counts
  // as confirming only when the shared code matches its own.
  val mt = MtRow.of(lang, onTv?.installed?.get(lang.code), downloads.value[lang.code], onTv?.free, confirming.value == lang.code)
  // The handler is rebuilt only when rows, index or keys change. scope, listState and requesters
  // are captured from the first composition.
  val keyHandler = remember(rows, index, keys) { TranslatedSubsKeyHandler(rows, index, scope, keys, listState, requesters) }
  LanguageRow(
    lang, mt,
    Modifier.focusRequester(requesters.getOrPut(lang.code) { FocusRequester() }).onPreviewKeyEvent(keyHandler),
  ) {
    when (mt.action) {
      MtRow.Action.DOWNLOAD, MtRow.Action.UPDATE -> TranslatedSubs.startDownload(context, lang)
      MtRow.Action.STOP -> TranslatedSubs.cancel(lang)
      // First OK only marks this language as pending. On the next composition, MtRow.of receives
      // the match, which can turn the action into CONFIRM_REMOVE.
      MtRow.Action.REMOVE -> confirming.value = lang.code
      MtRow.Action.CONFIRM_REMOVE -> {
        // The pending mark is cleared before removal starts, so the row does not stay in its
        // confirming state afterward.
        confirming.value = null
        TranslatedSubs.remove(context, lang)
      }
      MtRow.Action.NONE -> Unit
    }
  }
}

@Composable
private fun TranslatedSubsDone(onDismiss: () -> Unit) =
  ActionButton("Done", primary = true, modifier = Modifier.padding(top = 10.dp), onClick = onDismiss)

@Composable
private fun FootNote() = Text(
  "Languages download once and then work without the internet.",
  Modifier.padding(top = 6.dp), color = Palette.dim, fontSize = 12.sp,
)
