package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.LaunchedEffect
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.settings.PickOption
import com.taldeno.gameday.settings.RowKind
import com.taldeno.gameday.settings.SettingsRow
import kotlinx.coroutines.delay

/**
 * Settings rows, cards and the option picker. Every leaf registers in the
 * `SettingsUi` focus grid by its row and reports focus to the nav.
 */

/** Key of the picker's optional trailing "more" line. */
const val MORE = "#more"

/** Muted ink tints for text on a focused row. */
private val INK72 = Palette.bg.copy(alpha = 0.72f)
private val INK62 = Palette.bg.copy(alpha = 0.62f)
/**
 * Darker red that stays readable against the paper-colored background of a focused row.
 */
private val ASK_ON_PAPER = Color(0xFFC2372B)          /* "ask" state on a focused row */

/** Fixed width of every `SettingRow`. */
val SETTING_ROW_WIDTH = 380.dp

/**
 * Shared width constant for side content placed next to the rows.
 */
val ASIDE_WIDTH = 220.dp

/**
 * Registers the row with the `SettingsUi` focus grid and reports focus to the
 * nav. `leftToList` sends d-pad Left to the row's category.
 */
internal fun Modifier.settingsRow(
    ui: SettingsUi, row: SettingsRow, leftToList: Boolean = true,
): Modifier = this
    .focusRequester(ui.row(row))
    .focusProperties {
        // Only Left is redirected here; Right, Up and Down keep the default focus search. With
        // `leftToList` false, Left also falls back to the default search.
        if (leftToList) left = ui.category(row.category)
    }
    .onFocusChanged { if (it.isFocused) ui.nav.focused(row) }

/**
 * Section caption: small uppercase dim text. `tight` drops the top gap.
 */
@Composable
fun Kicker(text: String, tight: Boolean = false, modifier: Modifier = Modifier) {
    // Uppercased before display, so callers pass normal case.
    Text(
        text.uppercase(),
        modifier.padding(start = 12.dp, top = if (tight) 0.dp else 14.dp, bottom = 5.dp),
        color = Palette.dim,
        fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.12.em, lineHeight = 14.sp,
        maxLines = 1,
    )
}

/**
 * One settings row: the label, an optional right-aligned `value`, then an
 * optional Pro tag, affordance mark and switch. `explain` shows under the row
 * only while it is focused. `ask` tints the label and `valueProblem` the value
 * in the error color. `mark` overrides the chevron that rows with `row.opens`
 * get by default. `onFocus` reports focus changes to the caller.
 */
@Composable
internal fun SettingRow(
    ui: SettingsUi, row: SettingsRow,
    value: String? = null,
    explain: String? = null,
    label: String = row.label,
    switchOn: Boolean? = null,
    proTag: Boolean = false,
    ask: Boolean = false,
    valueProblem: Boolean = false,
    mark: Mark? = null,
    onFocus: ((Boolean) -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Tracked locally so the label, value, mark and switch colors can all react to focus,
    // alongside the surface's own focused colors.
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        // Fixed-width row; Left is not redirected to the category list.
        modifier = Modifier.width(SETTING_ROW_WIDTH).settingsRow(ui, row, leftToList = false)
            .onFocusChanged { st ->
                focused = st.isFocused
                // The local flag and the caller's callback are fed from the same focus event, so
                // the row's colors and the caller's state cannot drift apart.
                onFocus?.invoke(st.isFocused)
            },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            Row(
                Modifier.fillMaxWidth().height(34.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val labelColor = when {
                    // A focused row paints the paper color as background, so the plain error color
                    // would be hard to read on it. The darker red is used there instead.
                    ask -> if (focused) ASK_ON_PAPER else Palette.error
                    // An unfocused fold row dims its label to set it apart from ordinary rows.
                    // Once focused, it takes the surface's content color like the others.
                    row.kind == RowKind.FOLD && !focused -> Palette.paper72
                    else -> LocalContentColor.current
                }
                Text(label, color = labelColor, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Spacer(Modifier.width(16.dp))
                // The weighted box takes all width left over after the label, so a long value is
                // ellipsized rather than pushing the marks and switch out of the fixed 380 dp row.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    if (!value.isNullOrEmpty()) Text(
                        value,
                        color = when {
                            // A value problem wins over every other tint, including the focused
                            // ink.
                            valueProblem -> if (focused) ASK_ON_PAPER else Palette.error
                            focused -> INK72
                            row.kind == RowKind.FOLD -> Palette.dim
                            else -> Palette.paper72
                        },
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                }
                if (proTag) {
                    Spacer(Modifier.width(8.dp))
                    ProTag(escalated = focused)
                }
                // An explicit `mark` wins even on rows that do not open, and a row with `opens`
                // false and no `mark` shows no mark.
                val openMark = mark ?: if (row.opens) Mark.CHEVRON else null
                if (openMark != null) {
                    Spacer(Modifier.width(5.dp))
                    MarkIcon(openMark, size = 11.dp,
                        tint = if (focused) INK72 else Palette.dim)
                }
                // On/off toggle for switch rows.
                if (switchOn != null) {
                    // With no value text there is nothing to separate from, so the switch sits
                    // flush against whatever comes before it.
                    Spacer(Modifier.width(if (value.isNullOrEmpty()) 0.dp else 8.dp))
                    SwitchMark(switchOn, focused)
                }
            }
            // Explain line only while focused; the negative offset tucks it
            // up under the row.
            if (focused && !explain.isNullOrEmpty()) {
                // Lifting the text by 3 dp keeps its layout height unchanged, and the 7 dp bottom
                // padding then supplies the gap below it.
                Text(
                    explain,
                    modifier = Modifier.offset(y = (-3).dp).padding(bottom = 7.dp),
                    color = INK62,
                    fontSize = 13.sp, lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Switch drawn as a rounded track with a knob on the `on` side. */
@Composable
fun SwitchMark(on: Boolean, focused: Boolean) {
    Canvas(Modifier.size(32.dp, 18.dp)) {
        val track = when {
            // On a focused row the background is the paper color, so the track and knob swap to
            // ink and accent to stay visible.
            focused && on -> Palette.bg
            focused -> Palette.bg.copy(alpha = 0.22f)
            on -> Palette.accent
            else -> Palette.paper30
        }
        val knob = when {
            focused && on -> Palette.accent
            // An unfocused off switch shows a light knob on the dim track. Every other state uses
            // the background color for the knob, except focused-on, which uses the accent.
            !focused && !on -> Palette.text
            else -> Palette.bg
        }
        // A corner radius of half the height gives fully round ends.
        drawRoundRect(track, Offset.Zero, size, CornerRadius(size.height / 2))
        // With an 18 dp height, a 7 dp radius leaves a 2 dp margin above and below the knob. The 2
        // dp horizontal inset matches that, so the knob centers 9 dp from either end of the 32 dp
        // track.
        val radius = 7.dp.toPx()
        drawCircle(
            knob, radius,
            Offset(
                if (on) size.width - 2.dp.toPx() - radius else 2.dp.toPx() + radius,
                size.height / 2,
            ),
        )
    }
}

/** Indented block with a hairline down its left edge. */
@Composable
fun FoldBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .padding(start = 12.dp)
            .drawBehind {
                // The line is drawn between the two paddings, so it sits 12 dp in and the content
                // starts 4 dp to the right of it. Its height follows the column's full measured
                // height.
                drawRect(Palette.hairline, Offset.Zero, Size(1.dp.toPx(), size.height))
            }
            .padding(start = 4.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        content()
    }
}

/**
 * Option picker dialog. The list opens scrolled near `current`; `more`, when
 * given, appends a trailing line keyed `MORE`.
 */
@Composable
fun SettingsPicker(
    title: String,
    options: List<PickOption>,
    current: String?,
    onPick: (PickOption) -> Unit,
    onDismiss: () -> Unit,
    more: String? = null,
) {
    // Open a few lines above the current option rather than at the top.
    val state = rememberLazyListState(
        initialFirstVisibleItemIndex = (options.indexOfFirst { it.key == current } - 3).coerceAtLeast(0),
    )
    // Focused once the dialog is up so the d-pad starts inside the picker.
    val opener = remember { FocusRequester() }
    // The "more" line is appended after the real options, so the scroll index computed from
    // `options` still points at the same entries. Its key `MORE` must not collide with a real
    // option key, or `current` could tick it.
    val lines = if (more != null) options + PickOption(MORE, more) else options
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // `lines` is passed rather than `options`, so the trailing "more" line is rendered and
        // picked like any other option.
        SettingsPickerContent(title, state, lines, current, onPick, onDismiss, opener)
    }
    LaunchedEffect(Unit) {
        repeat(6) {
            delay(50)
            // requestFocus throws while the dialog's focus target is not yet attached, so it is
            // retried every 50 ms up to six times (about 300 ms) and the loop stops at the first
            // call that does not throw. If every try fails, focus stays wherever it was.
            if (runCatching { opener.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}

/**
 * One option line in the picker: a check on the ticked option, a chevron on
 * lines that open further.
 */
@Composable
internal fun PickLine(
    text: String,
    ticked: Boolean,
    opens: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Only the mark tints depend on this flag; the text color comes from the surface's focused
    // content color.
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 34.dp)
            .onFocusChanged { focused = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = if (opens) Palette.paper72 else Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text, modifier = Modifier.weight(1f), fontSize = 16.sp,
                fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A ticked line shows only the check, even if it also opens further.
            when {
                ticked -> MarkIcon(Mark.CHECK, size = 13.dp,
                    tint = if (focused) Palette.bg else Palette.accent)
                opens -> MarkIcon(Mark.CHEVRON, size = 11.dp,
                    tint = if (focused) INK72 else Palette.dim)
            }
        }
    }
}

/**
 * Overview status card: label and chevron on top, `value` as the hero, a muted
 * `line` under it. `valueDot` prefixes the value with an accent dot,
 * `lineRing` prefixes the line with a ring mark.
 */
@Composable
internal fun GlanceCard(
    ui: SettingsUi, row: SettingsRow,
    value: String, line: String,
    modifier: Modifier = Modifier,
    valueDot: Boolean = false, lineRing: Boolean = false,
    leftToList: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = modifier.height(78.dp)
            .settingsRow(ui, row, leftToList)
            .onFocusChanged { focused = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 13.dp, vertical = 11.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.label.uppercase(),
                    modifier = Modifier.weight(1f),
                    color = if (focused) INK72 else Palette.dim,
                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.12.em,
                    maxLines = 1,
                )
                MarkIcon(Mark.CHEVRON, size = 10.dp,
                    tint = if (focused) INK72 else Palette.dim)
            }
            // The weighted spacer pushes the value and line to the bottom of the fixed 78 dp card,
            // whatever the label's height.
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (valueDot) {
                    // RoundedCornerShape(50) is 50 percent, so the 6 dp box renders as a circle.
                    Box(Modifier.size(6.dp).background(Palette.accent, RoundedCornerShape(50)))
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    value,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (lineRing) {
                    MarkIcon(Mark.RING, size = 8.dp,
                        tint = if (focused) INK72 else Palette.dim)
                    Spacer(Modifier.width(5.dp))
                }
                Text(
                    line,
                    color = if (focused) INK72 else Palette.paper72,
                    fontSize = 12.5.sp, lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
