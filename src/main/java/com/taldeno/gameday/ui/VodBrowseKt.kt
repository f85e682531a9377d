package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle

// A titled horizontal row of VodTitle entries. Shows a skeleton placeholder while the list
// is still loading (null), nothing when it is empty, and a trailing "all" item when onAll is given.
// keyOf gives each poster's language token (none by default), actionFor its hold action (none by default).
@Composable
internal fun TitleRow(
    title: String,
    rowKey: String,
    titles: List<VodTitle>?,
    kind: VodKind,
    model: VodModel,
    nav: VodNav,
    modifierFor: (String, HeroPick) -> Modifier,
    onPlay: (VodItem) -> Unit,
    onAll: (() -> Unit)? = null,
    keyOf: (VodTitle) -> String? = VodBrowseTitleRowTitleMapper,
    actionFor: (VodItem) -> (() -> Unit)? = VodBrowseTitleRowItemMapper,
) {
    // An empty list hides the whole row, title included, while null still shows the title over a
    // skeleton.
    if (titles != null && titles.isEmpty()) return
    Column {
        RowTitle(title)
        if (titles == null) {
            SkeletonRow()
        } else {
            // The scroll state is keyed by kind plus rowKey, so rows with the same rowKey but
            // different kinds keep separate scroll positions.
            val state = nav.row("$kind$rowKey")
            LazyRow(
                state = state,
                contentPadding = PaddingValues(horizontal = 40.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Item keys come from titles[it].key, not keyOf, so two titles sharing a key would
                // collide in the LazyRow. The trailing item uses the literal key "all", which must
                // not match any title key.
                items(titles.size, key = { titles[it].key }) { i ->
                    TitleItem(titles, model, onPlay, rowKey, modifierFor, keyOf, actionFor, i)
                }
                if (onAll != null) {
                    item(key = "all") { VodBrowseTitleRowSeeAll(onAll) }
                }
            }
        }
    }
}

/** One poster of a [TitleRow]: the preferred copy of `titles[i]`, its token from [keyOf] and
 *  its hold action from [actionFor]; focus keys are "<rowKey>|<title key>". */
@Composable
private fun TitleItem(
    titles: List<VodTitle>,
    model: VodModel,
    onPlay: (VodItem) -> Unit,
    rowKey: String,
    modifierFor: (String, HeroPick) -> Modifier,
    keyOf: (VodTitle) -> String?,
    actionFor: (VodItem) -> (() -> Unit)?,
    i: Int,
) {
    val t = titles[i]
    val copy = model.pick(t)
    TitlePoster(
        copy.name, t.poster,
        modifierFor("$rowKey|${t.key}", HeroPick(copy.item, t)),
        token = keyOf(t),
        onLongClick = actionFor(copy.item),
        onClick = VodBrowseTitleRowOpenItem(onPlay, copy.item),
    )
}
