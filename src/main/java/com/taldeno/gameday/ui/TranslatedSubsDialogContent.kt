package com.taldeno.gameday.ui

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
private fun TranslatedSubsDialogContent(
  listState: LazyListState,
  onTv: MtOnTv, languages: List<MtLanguage>, rows: List<MtListRow>, downloads: State<Map<String, MtDownload>>,
  requesters: HashMap<String, FocusRequester>, scope: CoroutineScope, keys: List<String>,
  context: Context, onDismiss: () -> Unit, confirming: MutableState<String?>,
) {
  Box(Modifier.fillMaxSize().background(Palette.bg), contentAlignment = Alignment.TopStart) {
  LazyColumn(Modifier.fillMaxSize(), state = listState,
    contentPadding = PaddingValues(horizontal = 40.dp, vertical = 24.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // Header, labels, done and footnote keys start with "#" to keep them apart from language
    // codes.
    item(key = "#head") { TranslatedSubsHeader(onTv, languages) }
    rows.forEachIndexed { index, row ->
      if (index == 0 && row.suggested) item(key = "#suggested") { SuggestedLabel() }
      // The "All" label goes in once, at the first non-suggested row that follows a suggested one;
      // with no suggested rows, or none first, no labels appear.
      if (!row.suggested && index > 0 && rows[index - 1].suggested)
        item(key = "#all") { AllLabel() }
      // Language codes key the rows, so they must be unique and must not collide with the
      // "#"-prefixed keys of the fixed items.
      item(key = row.lang.code) {
        TranslatedSubsRow(row, onTv, rows, index, scope, keys, listState, requesters,
          context, downloads, confirming)
      }
    }
    item(key = "#done") { TranslatedSubsDone(onDismiss) }
    item(key = "#foot") { FootNote() }
  }
  // The fade and hint show only while more content remains below; at the end of the list they
  // disappear.
  if (listState.canScrollForward) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
    .height(72.dp)
    .background(Brush.verticalGradient(listOf(Color.Transparent, Palette.bg))),
    contentAlignment = Alignment.BottomStart) {
    Text("More languages below", Modifier.padding(start = 40.dp, bottom = 10.dp),
      color = Palette.paper72, fontSize = 12.sp)
  }
  }  // end themed Box
}
