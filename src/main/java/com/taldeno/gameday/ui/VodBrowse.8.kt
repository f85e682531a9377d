package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateWords

/** Builds the hold action for a tile, or null when it has nothing to offer.
 *  Films get their full menu; with [onHide] a "Not interested" choice is
 *  added. Hiding moves focus to the next title, else the one before,
 *  picked before the title is hidden. */
fun watchInRowHold(
    onHide: ((VodItem, VodTitle) -> Unit)?,
    model: VodModel,
    list: List<VodTitle>,
    focused: MutableState<String?>,
    hold: MutableState<VodHold?>,
    item: VodItem,
    t: VodTitle,
): (() -> Unit)? {
    // Only non-films with no onHide get no hold action at all.
    if (item.kind == VodKind.MOVIE || onHide != null) {
        // The next focus key is read before onHide runs, while t is still in list. If t is last,
        // the title before it gets focus. If it is the only one, focus is cleared to null. If t is
        // not found, idx is -1 and the first title gets focus.
        val hide: () -> Unit = {
            val idx = list.indexOfFirst { it.key == t.key }
            val next = list.getOrNull(idx + 1) ?: list.getOrNull(idx - 1)
            watchInRowSetKey(focused, next?.key)
            onHide?.invoke(item, t)
        }
        return {
            // The film menu is built when the hold fires, not when the action is made, so it
            // reflects the model's state at press time.
            val menu = if (item.kind == VodKind.MOVIE) {
                filmMenu(model, item).choices
            } else {
                emptyList()
            }
            watchInRowSetHold(
                hold,
                VodHold(
                    title = model.pick(t).name,
                    choices = menu + listOfNotNull(
                        onHide?.let { HoldChoice("Not interested", "Gone from Home's suggestions. Search still finds it.", hide) },
                    ),
                ),
            )
        }
    } else return null
}

/**
 * Only tiles whose key equals the focused key get the focus requester. The "watchin|" prefix keeps
 * these tile ids apart from other rows.
 */
fun watchInRowMod(
    made: (String, HeroPick) -> Modifier,
    asked: FocusRequester,
    focused: MutableState<String?>,
    t: VodTitle,
    pick: HeroPick,
): Modifier =
    made("watchin|${t.key}", pick).then(
        if (t.key == focused.value) Modifier.focusRequester(asked) else Modifier,
    )

@Composable
fun NewViewerCard(language: MtLanguage) {
    val w = TranslateWords.of(language)
    Column(
        Modifier.size(300.dp, VOD_POSTER_H).clip(RoundedCornerShape(8.dp))
            .background(Palette.card).padding(16.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // When the language has no newViewer lines, no heading is shown and the card opens with
        // the spacer.
        w.newViewer?.forEach { line ->
            Text(line, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Text("Titles you open are checked; as you browse, this fills in.",
            color = Palette.paper72, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same YES token the tiles use, shown here so the sentence explains it.
            LangToken(w.native, TokenKind.YES, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text("marks the ones that work.", color = Palette.paper72, fontSize = 13.sp)
        }
    }
}
