package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.Quality
import com.taldeno.gameday.data.VersionMenu
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.vod.VersionInside
import com.taldeno.gameday.vod.VersionProbes
import kotlinx.coroutines.delay

// A picker for the copies a title is available in: a chip on the detail row that shows the
// current copy, and a centred sheet that lists every copy of the title.

/** Settle time for version probes, in milliseconds. */
const val PROBE_SETTLE_MS = 1500L

/** Character budget for a copy's detail line in the sheet. */
private const val LINE_CHARS = 62

/** Character budget for a copy's subtitle line in the sheet. */
private const val SUBS_CHARS = 28

/** A chip that reads the CURRENT copy's slot label and opens [VersionSheet]. It draws nothing
 *  unless the title really has a choice of copies. Picking a copy records it through
 *  [VodModel.choose] and calls [onSwitch] when a different item was picked. */
@Composable
fun VersionChip(
    model: VodModel,
    item: VodItem,
    modifier: Modifier = Modifier,
    episode: Episode? = null,
    onSwitch: (VodCopy) -> Unit,
 ) {
    LaunchedEffect(item.kind) { model.ensureBrowse(item.kind) }
    val browse by model.browse.collectAsState()
    val versions by model.state.collectAsState()
    // Returns early, drawing nothing, while the browse data for this kind is still loading, when
    // the title is not found, or when the title has only one copy. The chip appears on a later
    // recomposition once browse emits.
    val title = remember(browse, item) { browse[item.kind]?.titleOf(item) }?.takeIf { it.hasChoice } ?: return
    // The item must map to one of the title's copies, otherwise there is no current label to show.
    val current = title.copyOf(item) ?: return

    var open by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Probe every version while the sheet is open; restarts when the episode changes.
    LaunchedEffect(open, episode?.id) {
        if (open) model.probeVersions(item, episode, VersionProbes.Mode.ALL, TrackPrefsStore.load(ctx))
    }

    ActionButton(current.slot.label, false, modifier, Mark.DOWN) { open = true }
    if (open) {
        // Rebuilt whenever the stored version preferences change, so the menu's ordering follows
        // the latest choice made through model.choose.
        val menu = remember(title, current, versions.versionPrefs) { VersionMenu(title, current.slot, versions.versionPrefs) }
        val id = current.item.id
        // Keyed on the episode alone, so an open sheet keeps the same detail source until the
        // episode changes.
        val inside = remember(episode) { VersionInside(model.versions, episode) }
        VersionSheet(menu, current.name, id, onPick = { picked ->
            open = false
            model.choose(title, picked)
            if (picked.item.id != item.id) onSwitch(picked)
        }, onDismiss = { open = false }, inside = inside)
    }
}

/**
 * The picker sheet: a dialog listing the copies of [menu] under [heading].
 *
 * Back first leaves the shifted state, then dismisses the sheet.
 * [inside] may be null — then copies carry no detail or subtitle lines.
 */
@Composable
fun VersionSheet(
    menu: VersionMenu,
    heading: String,
    id: Long,
    onPick: (VodCopy) -> Unit,
    onDismiss: () -> Unit,
    inside: VersionInside? = null,
) {
    // These remember calls take no keys, so they are seeded from menu.current only once. A later
    // menu with a different current copy does not reset the language, variant or shift state.
    val language = remember { mutableStateOf(menu.current.lang) }
    val variant = remember { mutableStateOf(menu.current.variant) }
    val shifted = remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    // Reading the probe version here triggers recomposition whenever a probe finishes, which
    // rebuilds lines and subtitles below.
    val version = inside?.version?.collectAsState()?.value
    // Detail and subtitle lines per copy id, rebuilt whenever the probe version changes.
    val lines = remember(version, menu) {
        // With no inside, every id maps to null, so rows show no extra lines.
        menu.copies.associate { it.item.id to inside?.line(it, LINE_CHARS) }
    }
    val subtitles = remember(version, menu) {
        menu.copies.associate { it.item.id to inside?.subtitles(it, SUBS_CHARS) }
    }
    Dialog(
        onDismissRequest = { if (shifted.value) shifted.value = false else onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        VersionSheetContent(
            menu = menu,
            deep = inside != null,
            heading = heading,
            id = id,
            lines = lines,
            onPick = onPick,
            shifted = shifted,
            requester = requester,
            variant = variant,
            language = language,
            subtitles = subtitles,
        )
    }

    // Give the dialog a moment to attach, then move focus into it.
    LaunchedEffect(shifted.value) {
        // Requesting focus before the dialog window attaches throws. The delay and runCatching
        // cover that case, and a failed request only leaves focus where it was. This runs again
        // whenever shifted toggles, so focus returns into the sheet.
        delay(100)
        runCatching { requester.requestFocus() }
    }
}

/** Display label for a quality. */
internal fun qualityLabel(q: Quality): String = when (q) {
    Quality.UHD -> "4K"
    Quality.HD -> "HD"
    Quality.SD -> "SD (saves data)"
}

/** A section heading inside the sheet. */
@Composable
fun SheetHeading(text: String) {
    Text(
        text, color = Palette.dim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/**
 * A full-width option row in the sheet. `selected` fills it with the accent colour; a disabled
 * option stays in the list but cannot take focus. `subtitle` is an optional second line and
 * `onLongClick` an optional long-press action.
 */
@Composable
fun SheetOption(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A disabled row is still drawn, but D-pad navigation skips over it.
    val rowMod = modifier.fillMaxWidth().focusProperties { canFocus = enabled }
    val lineShape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp))
    val unselectedFill = Palette.bg
    val line = ClickableSurfaceDefaults.colors(
        containerColor = if (selected) Palette.accent else unselectedFill,
        contentColor = if (selected) Palette.onAccent else if (enabled) Palette.text else Palette.dim.copy(alpha = 0.5f),
        focusedContainerColor = Palette.text,
        focusedContentColor = Palette.bg,
        disabledContainerColor = Palette.bg,
        disabledContentColor = Palette.dim.copy(alpha = 0.5f),
    )
    // Scaling the focused row up to 1.03 shows focus on TV alongside the inverted colours.
    Surface(onClick = onClick, enabled = enabled, onLongClick = onLongClick, modifier = rowMod, shape = lineShape, colors = line, scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f)) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(
                    subtitle,
                    fontSize = 12.sp,
                    color = if (selected) Palette.onAccent.copy(alpha = 0.8f) else Palette.dim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The current copy's slot label for the version control.
 *
 * `null` when there is no real choice to make or the item's copy is not found.
 */
public fun versionLabel(title: VodTitle?, item: VodItem): String? {
    // This mirrors the gating in VersionChip: a label exists only where the chip would be drawn.
    val real = title?.takeIf { it.hasChoice } ?: return null
    return real.copyOf(item)?.slot?.label
}

/** The sheet's width: wider when it has per-copy detail lines and/or variant columns. */
internal fun sheetWidth(variants: Boolean, lines: Boolean): Dp = when {
    // Example: a sheet with detail lines but no variant columns is 760.dp wide, and a sheet with
    // neither is 520.dp.
    lines && variants -> 900.dp
    lines -> 760.dp
    variants -> 700.dp
    else -> 520.dp
}
