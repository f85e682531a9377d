/*
 * Builds the settings category pages of the TV app in Compose. SettingsPane picks one pane per
 * SettingsCategory, and each pane lays out SettingRow entries inside either RowsAndAside (a
 * scrolling list plus an optional side column) or Wide (one full-width scrolling column). A row
 * click does one of three things: it cycles a model value in place, it opens an in-pane picker, or
 * it goes through SettingsUi.leave, which records the row with navigation before another screen
 * opens. Focus comes back through remembered state: the row that opened a Pro sheet, picker or
 * guide is stored, and a LaunchedEffect or dismiss callback asks ui focus for that row once the
 * overlay closes.
 */
package com.taldeno.gameday.ui

import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import android.content.Context
import android.util.TypedValue
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.text.Cue
import androidx.media3.ui.SubtitleView
import androidx.tv.material3.Text
import com.taldeno.gameday.Pro
import com.taldeno.gameday.Spoilers
import com.taldeno.gameday.data.Release
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.PhoneLinkState
import com.taldeno.gameday.settings.SettingsCategory
import com.taldeno.gameday.settings.SettingsChoices
import com.taldeno.gameday.settings.SettingsFacts
import com.taldeno.gameday.settings.SettingsLines
import com.taldeno.gameday.settings.SettingsRow
import com.taldeno.gameday.tracks.TrackPrefs
import kotlinx.coroutines.launch

/**
 * Collects the phone link state with lifecycle awareness, so the facts are rebuilt when the link
 * connects or drops. The seven values are passed by position and must stay in the order of
 * SettingsFacts' constructor. A null tv, or an empty installed list, gives false for the last
 * flag.
 */
@Composable
fun rememberSettingsFacts(m: SettingsModel, tv: MtOnTv?): SettingsFacts {
    val phoneState by m.phone.state.collectAsStateWithLifecycle()
    val labsOn = labsOn()
    return SettingsFacts(
        m.countries != null,
        m.localChannels != null,
        Pro.launched,
        Pro.active.value,
        phoneState is PhoneLinkState.Connected,
        labsOn,
        tv?.installed?.isNotEmpty() == true,
    )
}

private const val SAMPLE_LINE = "Here they come again."

/** A category page: shows the pane for [category] and returns focus to a row after the Pro gate closes. */
@Composable
internal fun SettingsPane(
    category: SettingsCategory,
    m: SettingsModel,
    ui: SettingsUi,
    shown: Set<SettingsRow>,
    gate: ProGate,
    tv: MtOnTv?,
    goTo: (SettingsCategory) -> Unit,
) {
    // The gated row a Pro sheet was opened for, so its on-dismiss returns focus to it.
    val proFrom = remember { mutableStateOf<SettingsRow?>(null) }
    // Once the gate is no longer showing, refocus the remembered row.
    LaunchedEffect(gate.showing) {
        // Runs each time gate.showing changes, and does nothing while the gate is still up. Once
        // it hides, the stored row is cleared before focus is requested, so a later change of
        // showing cannot refocus the same row a second time.
        if (gate.showing) return@LaunchedEffect
        proFrom.value?.let {
            proFrom.value = null
            ui.focusSoon(it)
        }
    }
    // Handed to AccountPane. It stores the row first and only then opens the gate, so the effect
    // above has a row to return to when the gate closes.
    val openFromPro: (SettingsRow) -> Unit = { row ->
        proFrom.value = row
        gate.open()
    }
    when (category) {
        SettingsCategory.GENERAL -> GeneralPane(m, ui, shown, goTo)
        SettingsCategory.SPORTS -> SportsPane(m, ui)
        // LIVE_TV receives the gate itself plus a callback that only stores the row. ACCOUNT
        // instead gets openFromPro, which stores the row and also opens the gate.
        SettingsCategory.LIVE_TV -> LiveTvPane(m, ui, shown, gate) { proFrom.value = it }
        SettingsCategory.MOVIES_SHOWS -> MoviesPane(m, ui)
        // SUBTITLES is the only pane built without the model; it works from ui and tv alone.
        SettingsCategory.SUBTITLES -> SubtitlesPane(ui, tv)
        SettingsCategory.PHONE -> PhonePane(m, ui, shown)
        SettingsCategory.ACCOUNT -> AccountPane(m, ui, shown, openFromPro)
        SettingsCategory.HELP -> HelpPane(m, ui, shown)
    }
}

/** Records the row being left with navigation, then opens the target. */
internal fun SettingsUi.leave(row: SettingsRow, open: () -> Unit) {
    // The row is recorded with nav before open runs, so navigation already knows which row to come
    // back to by the time open leaves the pane.
    nav.leaveFor(row)
    open()
}

/**
 * Two-column layout: a fixed-width scrolling column of settings rows on the left,
 * and an optional aside column on the right.
 */
@Composable
internal fun RowsAndAside(
    aside: (@Composable ColumnScope.() -> Unit)? = null,
    rows: @Composable ColumnScope.() -> Unit,
) {
    // The left column is SETTING_ROW_WIDTH plus 12 dp wide, which leaves room for its 6 dp start
    // and end padding around full-width rows.
    Row(Modifier.fillMaxSize()) {
        // The settings list scrolls internally so every row stays reachable.
        Column(
            Modifier.width(SETTING_ROW_WIDTH + 12.dp).fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) { rows() }
        // With no aside, only the row column is drawn and the rest of the width stays empty. With
        // an aside, a 26 dp gap comes first, then a column of ASIDE_WIDTH.
        if (aside != null) {
            Spacer(Modifier.width(26.dp))
            Column(Modifier.width(ASIDE_WIDTH).padding(top = 4.dp)) { aside() }
        }
    }
}

/**
 * A single full-width scrolling column with the same padding and 1 dp row spacing as the left
 * column of RowsAndAside. The General and Phone panes use it for cards and tiles that need the
 * whole width.
 */
@Composable
private fun Wide(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) { content() }
}

/** A fold header as a pseudo-row: value = "Hide" when open, else the summary. */
@Composable
internal fun FoldRow(
    ui: SettingsUi,
    spec: SettingsRow,
    summary: String,
    open: Boolean,
    focusChild: () -> Unit,
) {
    // An open fold shows "Hide" with an up mark. A closed fold shows the summary with a down mark.
    SettingRow(
        ui, spec,
        value = if (open) "Hide" else summary,
        mark = if (open) Mark.UP else Mark.DOWN,
        onClick = remember(ui, spec, focusChild) {
            {
                // The fold is toggled in nav first, then focusChild runs, so the callback can read
                // the new open state; AccountPane reads it back this way. The click lambda is
                // remembered on ui, spec and focusChild, so a new focusChild rebuilds it.
                ui.nav.toggleFold(spec.category)
                focusChild()
            }
        },
    )
}

@Composable
private fun GeneralPane(
    model: SettingsModel,
    ui: SettingsUi,
    shown: Set<SettingsRow>,
    goTo: (SettingsCategory) -> Unit,
) {
    // The start page of settings: glance cards that jump to other categories, then the profile,
    // app and feed rows. TrackPrefs are remembered, so they are read again only when this
    // composable leaves and re-enters the composition.
    val context = LocalContext.current
    // Loaded once per composition rather than on every recomposition.
    val prefs = remember { TrackPrefsStore.load(context) }
    // A live link counts as paired.
    val phoneState by model.phone.state.collectAsStateWithLifecycle()
    val paired = phoneState is PhoneLinkState.Connected
    // The account string is split on " · ". For "Host · playlist", host is "Host" and user is
    // "playlist", so the card line reads "Signed in with a playlist". With no separator, host is
    // the whole string and user is empty.
    val host = model.account.substringBefore(" · ")
    val user = model.account.substringAfter(" · ", "")
    Wide {
        Kicker("At a glance", true)
        // Glance cards sit in one row, each taking an equal share of the width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The provider, subtitles and phone cards always show. The Pro card shows only when
            // GLANCE_PRO is in shown. Every card shares the row width equally through weight(1f).
            GlanceCard(
                ui = ui,
                row = SettingsRow.GLANCE_PROVIDER,
                value = host,
                line = if (user == "playlist") "Signed in with a playlist" else "Signed in as $user",
                modifier = Modifier.weight(1f),
                true,
                false,
                true,
            ) { goTo(SettingsCategory.ACCOUNT) }
            if (SettingsRow.GLANCE_PRO in shown) {
                val active = Pro.active.value
                val days = Pro.trialDaysLeft.value
                // The two texts follow from active and days. Active gives "Pro" and "Licence on
                // this TV". Days 1 gives "Trial" and "1 day left", and days 3 gives "3 days left".
                // Days 0 or fewer give "Trial over" and "Get Pro".
                GlanceCard(
                    ui = ui,
                    row = SettingsRow.GLANCE_PRO,
                    value = if (active) "Pro" else if (days > 0) "Trial" else "Trial over",
                    line = if (active) "Licence on this TV" else if (days > 0) "$days ${if (days == 1) "day" else "days"} left" else "Get Pro",
                    modifier = Modifier.weight(1f),
                ) { goTo(SettingsCategory.ACCOUNT) }
            }
            GlanceCard(
                ui = ui,
                row = SettingsRow.GLANCE_SUBTITLES,
                value = prefs.subtitleLabel,
                line = "${prefs.size.label} size",
                modifier = Modifier.weight(1f),
            ) { goTo(SettingsCategory.SUBTITLES) }
            // lineRing is passed as true only while no phone is connected.
            GlanceCard(
                ui = ui,
                row = SettingsRow.GLANCE_PHONE,
                value = if (paired) "Connected" else "Not paired",
                line = if (paired) "Phone connected" else "Scan to pair",
                modifier = Modifier.weight(1f),
                lineRing = !paired,
            ) { goTo(SettingsCategory.PHONE) }
        }
        Spacer(Modifier.height(6.dp))

        Kicker("Profile")
        val profiles = Profiles.list
        val activeId = Profiles.activeId
        // When activeId has no match in the list, the first profile's name is shown instead.
        val active = profiles.value.get(activeId.value) ?: profiles.value.profiles.first()
        // Both profile rows leave through ui.leave, so nav records them before the profile screens
        // open.
        SettingRow(
            ui = ui,
            row = SettingsRow.SWITCH_PROFILE,
            value = active.name,
            explain = SettingsLines.explain(SettingsRow.SWITCH_PROFILE),
        ) { ui.leave(SettingsRow.SWITCH_PROFILE, model.onSwitchProfile) }
        SettingRow(
            ui = ui,
            row = SettingsRow.MANAGE_PROFILES,
            value = SettingsLines.profilesValue(profiles.value.size),
            explain = SettingsLines.explain(SettingsRow.MANAGE_PROFILES),
        ) { ui.leave(SettingsRow.MANAGE_PROFILES, model.onManageProfiles) }

        Kicker("App")
        // START_ON cycles in place through onCycleStartOn, and its note is rebuilt from the
        // current value on each composition.
        SettingRow(
            ui = ui,
            row = SettingsRow.START_ON,
            value = model.startOn.label,
            explain = SettingsLines.startOnNote(model.startOn),
            onClick = model.onCycleStartOn,
        )
        UpdateRow(ui)

        Kicker("Your feed")
        // Local actions that confirm in place instead of going through leave.
        ConfirmRow(ui, SettingsRow.CLEAR_HISTORY, SettingsLines.historyValue(model.historyCount), "Watch history cleared", model.onClearHistory)
        ConfirmRow(ui, SettingsRow.RESET_FEED, SettingsLines.feedHiddenValue(model.feedHidden), "Hidden channels and titles are back", model.onResetFeed)
    }
}

// An action that confirms in place; losing focus drops the pending confirmation.
@Composable
private fun ConfirmRow(
    ui: SettingsUi,
    row: SettingsRow,
    value: String,
    confirmation: String,
    onConfirm: () -> Unit,
) {
    // done marks the row as armed. While armed, the label switches to the confirm label and ask is
    // set, so the row visibly asks before acting.
    val done = remember { mutableStateOf(false) }
    SettingRow(
        ui = ui,
        row = row,
        value = value,
        explain = SettingsLines.explain(row),
        label = if (done.value) SettingsLines.confirmLabel(row) else row.label,
        ask = done.value,
        onFocus = { if (!it) done.value = false },
        onClick = { confirmRowClick(onConfirm, confirmation, done) },
    )
}

// The first tap arms the row; the second runs the action and shows a success notice.
private fun confirmRowClick(
    onConfirm: () -> Unit,
    s: String,
    state: MutableState<Boolean>
) {
    // The first press only arms the row. The second press disarms it, then runs onConfirm, then
    // shows the success notice with 2500L as its duration argument. Example: press gives armed;
    // press again runs the action. Press, move focus away, then press gives armed only, because
    // ConfirmRow's onFocus cleared done when focus left.
    if (!state.value) {
        state.value = true
    } else {
        state.value = false
        onConfirm()
        AppNotice.show(Notice(s, NoticeKind.Success), 2500L)
    }
}

/**
 * Reads the three UpdateState holders during composition, so a change in check, release or
 * progress recomposes this row. Updates.row folds them into one RowState, which drives the value,
 * the note, the problem flag and the click action.
 */
@Composable
private fun UpdateRow(ui: SettingsUi) {
    val context = LocalContext.current
    val check = UpdateState.check
    val release = UpdateState.release
    val progress = UpdateState.progress
    // The helpers below only read .value. Because they are called here during composition, the
    // Compose snapshot system still tracks those reads.
    val rowState = Updates.row(
        updateRowCheck(check),
        updateRowRelease(release),
        518,
        updateRowProgress(progress)
    )
    SettingRow(
        ui,
        SettingsRow.CHECK_UPDATES,
        SettingsLines.updateValue(rowState, "0.1.518"),
        SettingsLines.updateNote(rowState),
        valueProblem = rowState.problem,
        onClick = { updateRowAction(rowState, context, release) }
    )
}

private fun updateRowCheck(state: MutableState<Updates.Check>): Updates.Check {
    return state.value
}

private fun updateRowRelease(state: MutableState<Release?>): Release? {
    return state.value
}

private fun updateRowProgress(state: MutableState<Float?>): Float? {
    return state.value
}

private fun updateRowAction(
    state: Updates.RowState,
    context: Context,
    releaseState: MutableState<Release?>
) {
    // CHECK starts a check now, INSTALL installs the current release, and NONE ignores the click.
    val it = state.action
    when (it) {
        Updates.Action.CHECK -> {
            checkForUpdatesNow(context)
        }

        Updates.Action.INSTALL -> {
            // The release is read again at click time, so the latest value is installed. If no
            // release is set, the click does nothing.
            val release = updateRowRelease(releaseState)
            if (release != null) {
                installUpdate(context, release)
            }
        }

        Updates.Action.NONE -> Unit
    }
}

@Composable
private fun SportsPane(model: SettingsModel, ui: SettingsUi) {
    // The aside preview is built from model.spoilers, so cycling the SCORES row changes the sample
    // card beside it. TEAMS, LEAGUES, F1_DRIVER and HOPPER_SLOTS open other screens through leave.
    // SCORES, HOT_GAMES and SCORE_TICKER cycle in place, and ORDER toggles.
    RowsAndAside({ SportsPreview(model.spoilers) }, {
        Kicker("Following", tight = true)
        SettingRow(
            ui,
            SettingsRow.TEAMS,
            SettingsLines.teamsValue(model.teams),
            SettingsLines.explain(SettingsRow.TEAMS),
            onClick = { ui.leave(SettingsRow.TEAMS, model.onPickTeams) }
        )
        SettingRow(
            ui,
            SettingsRow.LEAGUES,
            model.leaguesShown,
            SettingsLines.explain(SettingsRow.LEAGUES),
            onClick = { ui.leave(SettingsRow.LEAGUES, model.onLeagues) }
        )
        SettingRow(
            ui,
            SettingsRow.SCORES,
            model.spoilers.label,
            SettingsLines.scoresNote(model.spoilers),
            onClick = model.onCycleSpoilers
        )
        // A null driver shows as "None".
        SettingRow(
            ui,
            SettingsRow.F1_DRIVER,
            model.f1Driver ?: "None",
            SettingsLines.explain(SettingsRow.F1_DRIVER),
            onClick = { ui.leave(SettingsRow.F1_DRIVER, model.onF1Driver) }
        )
        Kicker("Channel Hopper")
        SettingRow(
            ui,
            SettingsRow.HOPPER_SLOTS,
            model.hopperSlots,
            SettingsLines.explain(SettingsRow.HOPPER_SLOTS),
            onClick = { ui.leave(SettingsRow.HOPPER_SLOTS, model.onHopperSlots) }
        )
        SettingRow(
            ui,
            SettingsRow.HOT_GAMES,
            model.nudgeMode.label,
            SettingsLines.hotGamesNote(model.nudgeMode),
            onClick = model.onCycleNudges
        )
        SettingRow(
            ui,
            SettingsRow.SCORE_TICKER,
            model.tickerMode.label,
            SettingsLines.explain(SettingsRow.SCORE_TICKER),
            onClick = model.onCycleTicker
        )
        // ordered true shows "By excitement"; false shows "As pinned".
        SettingRow(
            ui,
            SettingsRow.ORDER,
            if (model.ordered) "By excitement" else "As pinned",
            SettingsLines.explain(SettingsRow.ORDER),
            onClick = model.onToggleOrder
        )
    })
}

/**
 * "Keep scores hidden": picks everything or just your games, with a line
 * underneath saying what the pick does.
 */
private enum class NameScope { ALL, MINE }

@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    // A kicker title stacked above its content.
    Column {
        Kicker(title)
        content()
    }
}

@Composable
private fun Segment(selected: Boolean, label: String, onClick: () -> Unit) {
    // A pill-shaped choice. When not focused, a selected segment uses the paper10 container and an
    // unselected one uses the background. Focus overrides both with the accent colours, so only
    // the focused segment stands out.
    Surface(
        onClick = onClick,
        modifier = Modifier.padding(end = 8.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(18.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.paper10 else Palette.bg, contentColor = Palette.text,
            focusedContainerColor = Palette.accent, focusedContentColor = Palette.onAccent,
        ),
    ) {
        Text(label, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), fontSize = 14.sp)
    }
}

@Composable
private fun SpoilerFocus(s: NameScope, onPick: (Int, NameScope) -> Unit) {
    // Both segments pass 2 as the first argument of onPick, together with their scope. The caption
    // underneath follows s, not focus.
    Group("Keep scores hidden") {
        Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp)) {
            Row {
                Segment(s == NameScope.ALL, "Everything", onClick = { onPick(2, NameScope.ALL) })
                Segment(s == NameScope.MINE, "Just mine", onClick = { onPick(2, NameScope.MINE) })
            }
            Text(
                text = when (s) {
                    NameScope.ALL -> "The game is never on screen, so the score never gives itself away."
                    NameScope.MINE -> "Your games are hidden until the buzzer. Everything else stays live."
                },
                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                color = Palette.dim, fontSize = 12.sp, lineHeight = 16.sp
            )
        }
    }
}

// ============================================================ Sports Preview

/** A sample live card showing how scores look under the chosen spoiler
 *  setting, with a caption underneath. */
@Composable
private fun SportsPreview(spoilers: Spoilers) {
    // Both HIDE_MINE and HIDE_ALL mask the sample, so the card looks the same for both and only
    // the caption below tells them apart.
    val masked = spoilers != Spoilers.SHOW
    Kicker("Preview", true)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(Palette.accent, CircleShape)
            )
            Spacer(Modifier.width(5.dp))
            Text(
                "LIVE · NBL · Q3 4:12", color = Palette.paper72,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.1.em,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(3.dp))
        // A masked score shows as a dash in place of the digits.
        PreviewTeam("PER", "Wildcats", if (masked) "–" else "84")
        PreviewTeam("SYD", "Kings", if (masked) "–" else "79")
    }
    // The caption says what the masked cards will do.
    Text(
        text = when (spoilers) {
            Spoilers.SHOW -> "Every game's score shows, on Sports and Home."
            Spoilers.HIDE_MINE -> "Your teams' games, as they'll show on Sports and Home. Other games keep their scores."
            Spoilers.HIDE_ALL -> "Every game, as it'll show on Sports and Home."
        },
        modifier = Modifier.padding(start = 2.dp, top = 8.dp),
        color = Palette.dim, fontSize = 12.sp, lineHeight = 16.sp
    )
}

@Composable
private fun PreviewTeam(code: String, name: String, score: String) {
    // A fixed 23 dp line: a 17 dp ringed circle holding the team code, then the name taking the
    // leftover width through weight, then the score at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(23.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(17.dp)
                .border(1.dp, Palette.paper45, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(code, color = Palette.paper72, fontSize = 6.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Spacer(Modifier.width(7.dp))
        Text(name, modifier = Modifier.weight(1f), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Tabular figures keep the score digits evenly spaced.
        Text(
            score, color = Palette.paper72, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            style = TextStyle(fontFeatureSettings = "tnum")
        )
    }
}

@Composable
private fun MoviesPane(model: SettingsModel, ui: SettingsUi) {
    // pickerRow is null while no picker is open. The two language rows set it, and the quality row
    // cycles in place through nextQuality.
    val scope = rememberCoroutineScope()
    // Row whose choice picker is open, or null when no picker is shown
    val pickerRow = remember { mutableStateOf<SettingsRow?>(null) }
    // prefs is read once per composition. Both the picker's current value and its onPick build on
    // this same snapshot.
    val prefs = model.versionPrefs
    RowsAndAside {
        Kicker("Browsing", true)
        SettingRow(
            ui, SettingsRow.TITLES_SHOWN,
            value = if (model.allLanguages) "All languages" else "English only",
            explain = SettingsLines.titlesShownNote(model.allLanguages),
            onClick = model.onToggleLanguages,
        )

        Kicker("When a title starts")
        SettingRow(ui, SettingsRow.VOD_LANGUAGE, prefs.languageLabel,
            SettingsLines.explain(SettingsRow.VOD_LANGUAGE),
            onClick = { pickerRow.value = SettingsRow.VOD_LANGUAGE })
        SettingRow(ui, SettingsRow.VOD_SECOND, prefs.secondLabel,
            SettingsLines.explain(SettingsRow.VOD_SECOND),
            onClick = { pickerRow.value = SettingsRow.VOD_SECOND })
        SettingRow(
            ui, SettingsRow.VIDEO_QUALITY,
            value = prefs.quality.label,
            explain = SettingsLines.explain(SettingsRow.VIDEO_QUALITY),
            onClick = { model.onVersionPrefs(prefs.nextQuality()) },
        )
    }

    pickerRow.value?.let { which ->
        val second = which == SettingsRow.VOD_SECOND
        // For the language choice, a null key keeps the current language. For the second choice,
        // the key is passed on as it is, null included.
        SettingsPicker(
            title = if (second) "Second choice" else "Language",
            options = if (second) SettingsChoices.secondOptions(prefs) else SettingsChoices.vodLanguageOptions(),
            current = if (second) prefs.second else prefs.language,
            onPick = { o ->
                model.onVersionPrefs(
                    if (second) SettingsChoices.withSecond(prefs, o.key)
                    else SettingsChoices.withLanguage(prefs, o.key ?: prefs.language),
                )
            },
            // Close the picker first, then hand the row back to the UI asynchronously
            onDismiss = { pickerRow.value = null; scope.launch { focusMoviesRow(ui, which) } },
        )
    }
}

@Composable
internal fun SubtitleSampleCard(prefs: TrackPrefs) {
    // Hosts a media3 SubtitleView through AndroidView. update reruns whenever prefs changes,
    // restyling the view through SubtitleLook and setting one sample cue.
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The screen height is taken in pixels, so the text size set below is an absolute pixel size.
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    // The typeface is built once per entry into the composition, not on every update.
    val typeface = remember { SubtitleLook.typeface(context) }

    Kicker("Sample · real size", true)
    // Text size is the screen height times 0.0533 times the size scale. With a 1080 px screen
    // height and a scale of 1, that is about 57.6 px; a scale of 1.5 gives about 86.3 px.
    AndroidView(
        factory = { SubtitleView(it) },
        modifier = Modifier
            .width(ASIDE_WIDTH)
            .height(124.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF3A4A5C), Color(0xFF7D8C6A)))),
        update = { view ->
            SubtitleLook.apply(view, prefs, typeface)
            // Text size is a fraction of the screen height, scaled by the chosen size
            view.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeightPx * 0.0533f * prefs.size.scale)
            view.setCues(listOf(Cue.Builder().setText("Here they come again.").build()))
        },
    )
    Text(
        "As big as it will be on a film. Live TV captions are in the player's OK menu.",
        color = Palette.dim,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        modifier = Modifier.padding(start = 2.dp, top = 8.dp),
    )
}

@Composable
private fun PhonePane(model: SettingsModel, ui: SettingsUi, set: Set<SettingsRow>) {
    // asked records that the guide was opened from this pane. Focus returns to SHOW_ME_HOW only in
    // that case.
    val state = rememberPhoneLink(model.phone)
    // Set when the guide is opened from here, so focus returns to its row once the guide closes.
    val asked = remember { mutableStateOf(false) }
    // Keyed on guideOpen. When the guide closes and asked is set, the flag is cleared and
    // SHOW_ME_HOW is refocused. A guide opened from anywhere else leaves focus where it is.
    LaunchedEffect(model.guideOpen) {
        if (!model.guideOpen && asked.value) {
            asked.value = false
            ui.focusSoon(SettingsRow.SHOW_ME_HOW)
        }
    }
    Wide {
        PhoneCard(state)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three feature tiles share the row equally through weight(1f).
            PhoneTile(SettingsIcon.KEYBOARD, "Type on your phone", "Search, sign-in and a licence key, with your phone's keyboard.", Modifier.weight(1f))
            PhoneTile(SettingsIcon.SLOTS, "Run Channel Hopper", "Pin, reorder and hop between games while you watch.", Modifier.weight(1f))
            PhoneTile(SettingsIcon.PLAY, "Browse and play", "Find a game or channel on your phone; it plays on the TV.", Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        SettingRow(
            ui, SettingsRow.SHOW_ME_HOW, "Guide", SettingsLines.explain(SettingsRow.SHOW_ME_HOW),
            onClick = {
                asked.value = true
                model.onShowMeHow()
            },
        )
        // DISCONNECT shows only when it is in set. Its click moves focus to SHOW_ME_HOW, which
        // this pane always shows, and then disconnects.
        if (SettingsRow.DISCONNECT in set) {
            SettingRow(
                ui, SettingsRow.DISCONNECT,
                explain = SettingsLines.explain(SettingsRow.DISCONNECT),
                onClick = {
                    ui.focus(SettingsRow.SHOW_ME_HOW)
                    model.onDisconnect()
                },
            )
        }
    }
}

/* ============================ Phone link ============================ */

@Composable
private fun PhoneCard(state: PhoneLinkState) {
    // Only the pairing and connected states carry a URL to show.
    val url = when (state) {
        is PhoneLinkState.Pairing -> state.url
        is PhoneLinkState.Connected -> state.url
        else -> null
    }
    // With a URL, a 160 dp QR code is drawn. Without one, an empty box of the same size keeps the
    // text column in the same place.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(12.dp))
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (url != null) QrCode(url, Modifier.size(160.dp), padding = 7.dp)
        else Box(
            Modifier
                .size(160.dp)
                .background(Palette.cardFocused, RoundedCornerShape(10.dp))
        )
        Spacer(Modifier.width(24.dp))
        Column {
            Text(
                "Phone Buddy",
                color = Palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
            )
            // NoNetwork shows only the network hint. Every other state shows the scan text and the
            // address, or "…" while there is no URL.
            if (state == PhoneLinkState.NoNetwork) {
                Text(
                    "Connect the TV to your home Wi-Fi or Ethernet first, " +
                        "then the code comes up here.",
                    color = Palette.paper72,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
            } else {
                Text(
                    "Scan with your phone's camera, or go to",
                    color = Palette.paper72,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
                Text(
                    url ?: "…",
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Palette.text,
                    modifier = Modifier.padding(top = 9.dp),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "No app to install. Your phone needs the same Wi-Fi as this TV.",
                    color = Palette.paper72,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
            Spacer(Modifier.height(13.dp))
            // Only Connected gives the success pill. Every other state, NoNetwork included, shows
            // "Waiting for a phone".
            val connected = state is PhoneLinkState.Connected
            TagPill(
                when {
                    connected -> "Phone connected"
                    else -> "Waiting for a phone"
                },
                kind = if (connected) NoticeKind.Success else NoticeKind.System,
            )
        }
    }
}

@Composable
private fun PhoneTile(icon: SettingsIcon, title: String, subtitle: String, modifier: Modifier) {
    // A bordered tile with an icon, a title and a subtitle. The caller's modifier comes first, so
    // the caller sets its width share.
    Column(
        modifier = modifier
            .border(1.dp, Palette.hairline, RoundedCornerShape(10.dp))
            .padding(horizontal = 13.dp, vertical = 12.dp),
    ) {
        SettingsIconMark(icon, size = 17.dp, color = Palette.text)
        Text(
            title,
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 7.dp),
        )
        Text(
            subtitle,
            color = Palette.paper72,
            fontSize = 12.sp,
            lineHeight = 15.5.sp,
            modifier = Modifier.padding(top = 3.dp),
        )
    }
}

/** Account pane: provider card, sign-out, the folding player-identity block, and the
 * Pro rows when they are shown. */
@Composable
private fun AccountPane(
    model: SettingsModel,
    ui: SettingsUi,
    set: Set<SettingsRow>,
    onLaunch: (SettingsRow) -> Unit,
) {
    // The fold starts from nav's open state for ACCOUNT. It is remembered here and read again from
    // nav after each fold tap, so the block below follows nav.
    var advanced by remember { mutableStateOf(ui.nav.isOpen(SettingsCategory.ACCOUNT)) }
    val licensed = Pro.active.value
    val days = Pro.trialDaysLeft.value
    // The ProCard aside is passed only when GET_PRO is in set; otherwise the rows stand alone.
    RowsAndAside(
        if (SettingsRow.GET_PRO in set) {
            { ProCard(licensed, days) }
        } else null,
    ) {
        Kicker("Provider", true)
        AccountCard(model.account)
        Spacer(Modifier.height(4.dp))

        SignOutRow(ui, model.onSignOut)

        // Re-read the fold state from the navigation state after a tap.
        FoldRow(
            ui,
            SettingsRow.ACCOUNT_ADVANCED,
            "Player identity",
            advanced,
        ) { advanced = ui.nav.isOpen(SettingsCategory.ACCOUNT) }
        // The identity row exists only while the fold is open.
        if (advanced) FoldBlock { IdentityRow(ui, model) }

        // The label reads "Get Pro" until a licence is active. The value comes from proValue,
        // using the licence flag and the trial days.
        if (SettingsRow.GET_PRO in set) {
            Kicker("Yagi TV Pro")
            SettingRow(
                ui,
                SettingsRow.GET_PRO,
                SettingsLines.proValue(licensed, days),
                SettingsLines.explain(SettingsRow.GET_PRO),
                if (licensed) "Yagi TV Pro" else "Get Pro",
            ) { onLaunch(SettingsRow.GET_PRO) }
            // LICENCE_KEY is nested, so it shows only when GET_PRO is also in set. Both rows call
            // onLaunch, which in SettingsPane stores the row and opens the Pro gate.
            if (SettingsRow.LICENCE_KEY in set) {
                SettingRow(
                    ui,
                    SettingsRow.LICENCE_KEY,
                    explain = SettingsLines.explain(SettingsRow.LICENCE_KEY),
                ) {
                    onLaunch(SettingsRow.LICENCE_KEY)
                }
            }
        }
    }
}

@Composable
internal fun HelpCard() {
    // A fixed help card with a contact line and a note asking the user to send logs first and
    // include the code in their message.
    Kicker("Need a hand?", true)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Palette.card, RoundedCornerShape(10.dp))
            .padding(14.dp)
    ) {
        Text(
            "Email us",
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "support@contact.example",
            modifier = Modifier.padding(top = 9.dp),
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Press Send logs first, then put the code it gives you in your email. We'll see what went wrong.",
            modifier = Modifier.padding(top = 5.dp),
            color = Palette.paper72,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}
