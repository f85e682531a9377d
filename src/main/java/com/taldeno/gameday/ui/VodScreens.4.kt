package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.vod.TranslateCheck

/** A grid section heading: a leading icon slot, the title and a one-line subtitle. */
@Composable
private fun GridSection(icon: @Composable () -> Unit, title: String, subtitle: String) {
    Row(
        Modifier.padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        Text(title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(14.dp))
        Text(
            subtitle, color = Palette.dim, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/** True when the catalog knows the item's title and its translation verdict earns a badge. */
private fun hasTranslateBadge(catalog: VodCatalog?, model: VodModel, item: VodItem): Boolean {
    // A catalog that is null or has no title for the item yields no badge.
    val title = catalog?.titleOf(item) ?: return false
    return TranslateCheck.badge(model.verdictOf(title))
}

/** Stores the translate-only toggle both in the screen state and in the per-category navigation memory. */
private fun setTranslateOnly(nav: VodNav, category: VodCategory, translateOnly: MutableState<Boolean>, on: Boolean) {
    translateOnly.value = on
    // Keyed by category id so each category restores its own toggle.
    nav.translateOnly[category.id] = on
}

/** One poster tile of the grid; remembers itself as the category's focused tile when it gains focus. */
@Composable
private fun VodGridPoster(
    focusTarget: VodItem?, gridFocus: FocusRequester, nav: VodNav, category: VodCategory,
    language: MtLanguage?, model: VodModel, onPlay: (VodItem) -> Unit, catalog: VodCatalog?,
    holdState: MutableState<VodHold?>, item: VodItem
) {
    // The key joins kind and id, so items of different kinds sharing an id still get distinct
    // focus keys.
    val key = item.kind.toString() + item.id
    // Only the focus-target tile gets the shared FocusRequester, so a request on it lands on that
    // one poster.
    val focusMod = if (item === focusTarget) Modifier.focusRequester(gridFocus) else Modifier
    // Remembered per nav, category and key, so the same lambda instance is reused across
    // recompositions.
    val onFocus =
        remember(nav, category, key) {
            { fs: FocusState -> if (fs.isFocused) nav.gridFocus[category.id] = key; Unit }
        }
    // The native title chip shows only when the title has a translation badge.
    val titlePart =
        language
            ?.let { TranslateWords.of(it).native }
            ?.takeIf { hasTranslateBadge(catalog, model, item) }
    // Only movies get a click action that opens the film menu through holdState; other kinds pass
    // null.
    val onClick =
        if (item.kind ==
            com.taldeno.gameday.data.VodKind.MOVIE
        ) {
            remember(model, item) { { holdState.value = filmMenu(model, item); Unit } }
        } else {
            null
        }
    // The long-press action plays the item directly.
    val onLong = remember(onPlay, item) { { onPlay(item); Unit } }
    PosterCard(
        item, focusMod.onFocusChanged(onFocus),
        titlePart, onClick, onLong
    )
}

/**
 * The grid's content: a plain list of posters, or, when the items are split by translation,
 * a "ready" section followed by an optional "likely" section.
 */
private fun LazyGridScope.vodGridContent(
    split: Pair<List<VodItem>, List<VodItem>>?, items: List<VodItem>, language: MtLanguage?,
    focusTarget: VodItem?, gridFocus: FocusRequester, nav: VodNav, category: VodCategory,
    model: VodModel, onPlay: (VodItem) -> Unit, catalog: VodCatalog?, holdState: MutableState<VodHold?>
) {
    if (split == null) {
        items(items, key = { "${it.kind}${it.id}" }) {
            VodGridPoster(focusTarget, gridFocus, nav, category, language, model, onPlay, catalog, holdState, it)
        }
    } else {
        // The split branch assumes a non-null language; the `!!` throws if a split is passed
        // without one.
        val words = TranslateWords.of(language!!)
        // Headers span the full row (maxLineSpan), so each section's posters start on a fresh
        // line.
        item(key = "h:ready", span = { GridItemSpan(maxLineSpan) }) {
            GridSection({}, words.ready, "${words.native} · ${split.first.size}")
        }
        // Keys get an "r" or "l" prefix so they stay distinct from the header keys and between
        // sections, since lazy-grid keys must be unique within the grid.
        items(split.first, key = { "r${it.kind}${it.id}" }) {
            VodGridPoster(focusTarget, gridFocus, nav, category, language, model, onPlay, catalog, holdState, it)
        }
        // The "likely" header and its posters are emitted only when that list is non-empty, while
        // the "ready" header always shows, even with a count of 0.
        if (split.second.isNotEmpty()) {
            item(key = "h:likely", span = { GridItemSpan(maxLineSpan) }) {
                GridSection({}, words.likely, "${split.second.size}")
            }
            items(split.second, key = { "l${it.kind}${it.id}" }) {
                VodGridPoster(focusTarget, gridFocus, nav, category, language, model, onPlay, catalog, holdState, it)
            }
        }
    }
}
