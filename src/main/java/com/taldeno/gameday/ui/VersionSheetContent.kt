/*
 * Renders the version picker sheet in one of two modes, switched by the caller-owned shifted
 * state: a grid of Language, Quality and optional Cut columns, or a flat scrolling list of every
 * copy. Language and Cut clicks only change the shared language and variant states, which the
 * Quality column reads to decide which cells are enabled and checked. Only a Quality cell or a
 * list row calls onPick, with the copy that the menu resolves. In each mode the passed
 * FocusRequester is attached to at most one option, which is the current language in the grid and
 * the playing copy in the list.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.Lang
import androidx.compose.runtime.MutableState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.data.VersionMenu
import com.taldeno.gameday.data.VodCopy

/**
 * Version picker. Language and Quality columns, plus a Cut column when the title has cuts,
 * and a list of all copies behind "Show all copies". Quality cells that don't exist for the
 * chosen Language+Cut are disabled. The current language gets the initial focus.
 */
@Composable
internal fun VersionSheetContent(
    menu: VersionMenu,
    deep: Boolean,
    heading: String,
    id: Long,
    lines: Map<Long, String?>,
    onPick: (VodCopy) -> Unit,
    shifted: MutableState<Boolean>,
    requester: FocusRequester,
    variant: MutableState<String?>,
    language: MutableState<Lang>,
    subtitles: Map<Long, String?>,
) {
    // More than one language makes the sheet wider and doubles the Quality column's weight; with a
    // single language, all columns share the width equally.
    val wide = menu.languages.size > 1
    val showAllCopies = shifted
    val selectedLang = language
    val subs = subtitles
    val playing = id
    val first = requester
    // Back is intercepted only while the full list is shown, so it returns to the grid; in grid
    // mode, back falls through to whatever handles it outside the sheet.
    BackHandler(enabled = showAllCopies.value) { showAllCopies.value = false }
    Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Palette.card).padding(28.dp).width(sheetWidth(menu.variants.isNotEmpty(), wide))) {
        Text(heading, color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Choose a version. This title will remember it.", color = Palette.dim, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        if (!showAllCopies.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SheetHeading("Language")
                    // A language's subtitle comes from subs, keyed by the copy that choose returns
                    // for that language at the current quality and the variant variantFor gives;
                    // if choose returns null, the subtitle is null. Clicking sets the language and
                    // replaces the variant with variantFor's result, so the Cut column stays in
                    // step with it.
                    for (lang in menu.languages) SheetOption(lang.label, lang == selectedLang.value, true, if (lang == menu.current.lang) Modifier.focusRequester(first) else Modifier, menu.choose(lang, menu.current.quality, menu.variantFor(lang, variant.value))?.let { subs[it.item.id] }) { selectedLang.value = lang; variant.value = menu.variantFor(lang, variant.value) } }
                Column(Modifier.weight(if (wide) 2f else 1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SheetHeading("Quality")
                    for (quality in menu.qualities) {
                        val enabled = menu.enabled(selectedLang.value, quality, variant.value)
                        // A cell is checked only when the selected language, variant and quality
                        // all equal menu.current, so browsing another language shows no checked
                        // quality. If choose returns null, the click picks nothing.
                        SheetOption(qualityLabel(quality), enabled && selectedLang.value == menu.current.lang && variant.value == menu.current.variant && quality == menu.current.quality, enabled, subtitle = menu.slot(selectedLang.value, quality, variant.value)?.primary?.let { lines[it.item.id] }) { menu.choose(selectedLang.value, quality, variant.value)?.let(onPick) }
                    }
                }
                // This test uses the same condition that is passed to sheetWidth, so the extra
                // column always comes with the extra width.
                if (menu.variants.isNotEmpty()) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SheetHeading("Cut")
                        // Clicking a cut only changes the variant state and picks nothing; the
                        // Quality cells then re-evaluate against it.
                        for (cut in menu.variants) SheetOption(VersionMenu.variantLabel(cut), cut == variant.value, menu.variantEnabled(selectedLang.value, cut)) { variant.value = cut }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // The count is the total number of copies in the menu, not the number that match the
            // current selection.
            SheetOption("Show all copies (${menu.copies.size})", false, true) { showAllCopies.value = true }
        } else {
            // The list is capped at 340dp tall and scrolls beyond that.
            LazyColumn(Modifier.heightIn(max = 340.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by item id, which LazyColumn requires to be unique. A null label
                // is dropped from the title. Focus goes to the playing copy, so when none is
                // playing, no row gets the requester. Subtitles appear only when deep is true.
                items(menu.copies, key = { it.item.id }) { copy ->
                    SheetOption(
                        listOfNotNull(qualityLabel(copy.quality), VersionMenu.variantLabel(copy.variant)).joinToString(" · "),
                        copy.item.id == playing, true,
                        if (copy.item.id == playing) Modifier.focusRequester(first) else Modifier,
                        subtitle = if (deep) lines[copy.item.id] else null,
                    ) { onPick(copy) }
                }
            }
        }
    }
}
