/*
 * Runs a TV first-run flow through three steps kept in OnboardingScreen's own state: a league
 * multi-select, a team picker fed by a suspend loader, and a TV setup screen. League choices leave
 * through onLeagues before the team step starts, and an empty choice becomes the legacy set both
 * there and when choosing which leagues the team picker loads. Each picker screen makes its own
 * SetupFocus, which the key modifier, the tile modifier and the bottom action bar all read and
 * write, so D-pad Up from the bar can return to the last focused tile and Down from a last-row
 * tile can reach the main button. League and team tiles share PickTile for focus scaling, borders
 * and the check badge.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.TeamGroup
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import kotlinx.coroutines.delay

/** Guided first run: leagues, then teams, then TV setup. */
@Composable
fun OnboardingScreen(
    liveTv: LiveTvModel,
    initiallyShown: Set<League>,
    loadTeams: suspend (List<League>) -> List<TeamGroup>,
    favorites: Set<String>,
    onToggleTeam: (String) -> Unit,
    onLeagues: (Set<League>) -> Unit,
    onFinish: () -> Unit,
) {
    /** 1 = leagues, 2 = teams, anything else = TV setup. */
    var step by remember { mutableStateOf(1) }
    // The remember calls take no keys, so initiallyShown is read only on first composition, and
    // later changes to that argument do not reset the selection.
    var picked by remember { mutableStateOf(initiallyShown) }

    // Changing step swaps which branch is composed, so the leaving picker's remembered state,
    // including its SetupFocus and loaded team groups, is dropped and built again if the user
    // comes back to it.
    when (step) {
        1 -> LeaguePicker(picked, {
            tile -> picked = SportsPicker.toggle(picked, tile)
        }, {
            // onLeagues runs before the step changes, so the caller gets the final set, legacy
            // when nothing is ticked; the team step then derives its leagues from picked again
            // rather than from anything onLeagues does.
            onLeagues(pickedOrLegacy(picked))
            step = 2
        }, onFinish)
        // Picked leagues, in the default league order.
        2 -> TeamPicker(
            "Follow your teams",
            "Their games get their own row at the top. Pick as many as you like, or none.",
            League.DEFAULT_ORDER.filter { it in pickedOrLegacy(picked) },
            loadTeams, favorites, onToggleTeam, "Next  →", { step = 3 }, { step = 1 },
        )
        else -> TvSetupFlow(liveTv, true, { step = 2 }, onFinish)
    }
}

/** Nothing picked falls back to the legacy league set. */
fun pickedOrLegacy(
    picked: Set<League>,
): Set<League> = if (picked.isEmpty()) League.LEGACY.toSet() else picked

/** First-run league multi-select. Unticking everything falls back to the legacy leagues. */
@Composable
private fun LeaguePicker(
    selected: Set<League>,
    onToggle: (SportsPicker.Tile) -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    // Back and Skip both run onSkip, which OnboardingScreen wires to onFinish, so leaving this way
    // never calls onLeagues. The hint counts only explicit picks, so it reads "0 selected" even
    // when Next would send the legacy set. firstTile is handed to every row item, and the delayed
    // request below focuses whatever node it ends up attached to.
    val focus = rememberSetupFocus()
    val firstTile = remember { FocusRequester() }
    // Computed once, not on every selection.
    val rows = remember { SportsPicker.rows() }
    BackHandler(onBack = onSkip)
    Column(
        modifier = Modifier.fillMaxSize().setupKeys(focus).background(Palette.bg).padding(top = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            YagiWordmark(24.dp)
            Spacer(Modifier.height(10.dp))
            Text("What do you watch?", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(
                "Pick your sports. The rest stay out of the way and aren't loaded.",
                color = Palette.dim, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The bottom bar must stay on screen with the picks above it overflowing.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Lazy list keys must be unique, so two rows whose groups share a name make LazyColumn
            // throw. Keying by name also keeps a row's remembered state tied to its group rather
            // than its position. Each row's content comes from LeagueRowItem, invoked with this
            // item scope and the index.
            itemsIndexed(rows, key = { _, row -> row.group.name }) { index, row ->
                LeagueRowItem(rows, selected, focus, onToggle, firstTile)(this, index)
            }
        }
        // Actions pinned to the bottom edge, not stranded mid-screen.
        SetupActions(
            focus, main = "Next  →", onMain = onNext,
            modifier = Modifier.padding(start = 56.dp, end = 56.dp, bottom = 28.dp),
            secondary = "Skip", onSecondary = onSkip,
            hint = "${selected.size} selected",
        )
    }
    // Focus the first tile once the screen is laid out.
    LaunchedEffect(Unit) {
        // The 150 ms wait gives the lazy list time to compose its first items. runCatching absorbs
        // the IllegalStateException that requestFocus throws when the requester is not attached to
        // any node, which leaves focus wherever the system put it.
        delay(150)
        runCatching { firstTile.requestFocus() }
    }
}

/** A selectable tile with the sport's title and an optional subtitle. */
@Composable
internal fun SportTile(
    tile: SportsPicker.Tile,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The 36 dp end padding keeps the text clear of PickTile's check badge, which sits 6 dp in
    // from the top end and is 20 dp wide, so it covers 26 dp from that edge. Title and subtitle
    // each keep to one unwrapped line so both fit the fixed 64 dp height; the width has only a 150
    // dp floor.
    PickTile(selected, modifier.widthIn(min = 150.dp).height(64.dp), onClick) {
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 36.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                tile.title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1,
            )
            tile.subtitle?.let {
                Text(it, color = Palette.dim, fontSize = 11.sp, softWrap = false, maxLines = 1)
            }
        }
    }
}

/**
 * A teams picker. Tiles use the same [PickTile] as the league picker. An empty result
 * shows a message rather than a dead screen: the user can always finish here.
 *
 * Back goes to [onBack].
 */
@Composable
fun TeamPicker(
    title: String,
    subtitle: String,
    leagues: List<League>,
    loadTeams: suspend (List<League>) -> List<TeamGroup>,
    favorites: Set<String>,
    onToggleTeam: (String) -> Unit,
    doneLabel: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    // Loading runs in a LaunchedEffect keyed on leagues, so a different list cancels the running
    // load and starts another. groups is not reset to null first, so the previous groups stay on
    // screen until the new result arrives. What is shown follows from groups: null shows the
    // loading indicator, an empty list shows the message, and anything else shows the groups.
    val focus = rememberSetupFocus()
    val firstTile = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // null while loading.
    var groups by remember { mutableStateOf<List<TeamGroup>?>(null) }
    // System Back goes up, not out of the activity.
    BackHandler(onBack = onBack)

    LaunchedEffect(leagues) { groups = loadTeams(leagues) }

    Column(
        modifier = Modifier.fillMaxSize().setupKeys(focus).background(Palette.bg).padding(top = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Palette.dim, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))

        val list = groups
        val listModifier = Modifier.weight(1f).fillMaxWidth()
        when {
            list == null -> Box(listModifier, contentAlignment = Alignment.Center) {
                TuningIn("Tuning in to the teams")
            }
            list.isEmpty() -> Box(listModifier, contentAlignment = Alignment.Center) {
                Text(
                    "Couldn't load teams right now. You can follow teams later by holding OK on a game.",
                    color = Palette.dim, fontSize = 16.sp, textAlign = TextAlign.Center,
                )
            }
            else -> LazyColumn(
                listModifier,
                contentPadding = PaddingValues(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Group titles act as lazy keys and must be unique across the list. The item
                // lambda ignores the group it is handed; TeamGroupItem gets the whole list and the
                // index instead.
                itemsIndexed(list, key = { _, g -> g.title }) { i, _ ->
                    TeamGroupItem(list, favorites, focus, list, firstTile, onToggleTeam)(this, i)
                }
            }
        }

        // The hint counts every id in favorites, not only teams of the leagues shown here. No
        // secondary label is passed, so this bar shows only the main button.
        SetupActions(
            focus, main = doneLabel, onMain = onDone,
            modifier = Modifier.padding(start = 56.dp, end = 56.dp, bottom = 28.dp),
            hint = "${favorites.size} following",
        )
    }
    // Once teams are shown, move focus to the first tile unless the bar already has it.
    LaunchedEffect(groups != null) {
        // The key turns true once, when the first result arrives, so this runs after that load
        // only; reloads that keep groups non-null do not run it again. An empty result has no tile
        // to focus. Clearing focus with force before requestSoon drops whatever held focus while
        // the list was loading.
        if (groups.isNullOrEmpty()) return@LaunchedEffect
        delay(150)
        if (!focus.barFocused) { focusManager.clearFocus(force = true); requestSoon(firstTile) }
    }
}

/** A team tile: crest and short name. Toggles. */
@Composable
internal fun TeamTile(
    team: Team,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Every team tile is 118 by 112 dp whatever the name's length, and a name longer than two
    // lines ends in an ellipsis. Example: rank 3 and short name "Hawks" give "#3 Hawks", and a
    // null rank gives just "Hawks".
    PickTile(selected, modifier.width(118.dp).height(112.dp), onClick) {
        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TeamBadge(team, 44.dp)
            Spacer(Modifier.height(6.dp))
            // Ranked teams get a "#N " prefix; the name may take two lines.
            val name = team.rank?.let { "#$it " }.orEmpty() + team.short
            Text(
                name,
                color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
    }
}

/**
 * Clickable tile shared by the league and team pickers. Selection shows as a 2 dp accent border
 * plus a check badge, and focus shows as a 3 dp text-coloured border and a 6 percent enlargement.
 * When focused, the focused border replaces the accent one, so the badge is then the only sign of
 * selection. Content is drawn first, so the badge placed after it in the same Box sits on top at
 * the top end.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun PickTile(
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card, contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused, focusedContentColor = Palette.text,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(2.dp, if (selected) Palette.accent else Color.Transparent), shape = shape),
            focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = shape),
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            content()
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Palette.accent),
                    contentAlignment = Alignment.Center,
                ) { MarkIcon(Mark.CHECK, size = 12.dp, tint = Palette.onAccent) }
            }
        }
    }
}

/** A focusable button used by the setup flow. */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun ActionButton(
    label: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    /** Drawn in front of the label. */
    glyph: Mark? = null,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, giving a pill. Primary
    // buttons fill with the accent colour and others with the card colour, but both switch to a
    // text-coloured fill with background-coloured content when focused, so focus looks the same on
    // either kind.
    val shape = RoundedCornerShape(50)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (primary) Palette.accent else Palette.card,
            contentColor = if (primary) Palette.onAccent else Palette.text,
            focusedContainerColor = Palette.text, focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        MarkedText(
            mark = glyph, text = label,
            modifier = Modifier.padding(horizontal = 26.dp, vertical = 10.dp),
            size = 15.sp, bold = FontWeight.SemiBold,
        )
    }
}

/**
 * A keyless remember gives one SetupFocus per call site for as long as that screen stays in
 * composition; each picker screen calls it, so the league and team steps never share one.
 */
@Composable
internal fun rememberSetupFocus(): SetupFocus = remember { SetupFocus() }

/** Records any key-down in [focus]; the event is never consumed. */
internal fun Modifier.setupKeys(focus: SetupFocus): Modifier = onPreviewKeyEvent {
    // Preview handlers see the key on the way down, before the focused child does, so a key-down
    // anywhere inside the screen sets the flag. Returning false lets the event go on to the
    // focused tile or button.
    if (it.type == KeyEventType.KeyDown) {
        focus.pressed = true
    }
    false
}

/**
 * Focus wiring for a picker tile: the tile registers itself as where focus came from,
 * and with [lastRow] Down goes to the main action.
 */
@Composable
internal fun Modifier.setupTile(focus: SetupFocus, lastRow: Boolean): Modifier {
    // Each tile keeps its own requester across recompositions. When a tile leaves composition, as
    // lazy items do when scrolled away, onDispose clears cameFrom if it still points here, so Up
    // from the bar falls back to default focus search. Down on a last-row tile goes to whatever
    // focus.mainOrDefault() returns, and other rows keep normal Down movement.
    val requester = remember { FocusRequester() }
    DisposableEffect(focus, requester) {
        onDispose {
            if (focus.cameFrom == requester) focus.cameFrom = null
        }
    }
    return focusRequester(requester)
        .onFocusChanged { if (it.isFocused) focus.cameFrom = requester }
        .focusProperties { if (lastRow) down = focus.mainOrDefault() }
}

/** Bottom bar: a hint, an optional secondary button, and the main button. */
@Composable
internal fun SetupActions(
    focus: SetupFocus,
    main: String,
    onMain: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    onSecondary: () -> Unit = {},
    hint: String = "",
    quietMain: Boolean = false,
) {
    // bars goes up while this bar is composed and back down when it leaves, so it counts the bars
    // currently shown with this SetupFocus. Both buttons share the Up rule, and only the main
    // button attaches focus.main. The hint takes the spare width and pushes the buttons to the end
    // edge. quietMain draws the main button in the non-primary style. The focused flags are
    // rewritten on every focus change, so each goes back to false when its button loses focus.
    DisposableEffect(focus) {
        focus.bars = focus.bars + 1
        onDispose { focus.bars = focus.bars - 1 }
    }
    // Up from the bar returns to the tile focus came from.
    val barItem = Modifier.focusProperties { up = focus.cameFrom ?: FocusRequester.Default }
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(hint, Modifier.weight(1f), color = Palette.dim, fontSize = 13.sp, maxLines = 1)
        if (secondary != null) {
            ActionButton(
                secondary, false,
                barItem.onFocusChanged { focus.secondaryFocused = it.isFocused },
                onClick = onSecondary,
            )
            Spacer(Modifier.width(12.dp))
        }
        ActionButton(
            main, !quietMain,
            barItem.focusRequester(focus.main).onFocusChanged { focus.mainFocused = it.isFocused },
            onClick = onMain,
        )
    }
}
