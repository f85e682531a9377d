/*
 * Gathers the main screen's state changes into small helpers that read a Compose State value or
 * write a MutableState value. The how-to flow starts in onTryHowTo, which hands everything to
 * tryHowTo. That function closes the sheet and picks a starting channel list from Live TV's Recent
 * or Favorites rows. It then starts the player, opens a Settings page, or opens the walls on the
 * Sports section. openGame and resumePlay follow the same pattern of clearing or filling shared
 * state: one shows a game, the other turns a watch-log entry into a VodPlay request.
 */
package com.taldeno.gameday

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodCategory
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.home.UseEvent
import com.taldeno.gameday.home.WatchLog
import com.taldeno.gameday.hopper.ChannelHopper
import com.taldeno.gameday.hopper.HopHistory
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.lineup.TvSource
import com.taldeno.gameday.profiles.ProfilesNav
import com.taldeno.gameday.settings.SettingsNav
import com.taldeno.gameday.settings.SettingsShortcuts
import com.taldeno.gameday.ui.AppNotice
import com.taldeno.gameday.ui.Notice
import com.taldeno.gameday.ui.Section
import com.taldeno.gameday.ui.VodPlay
import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallData
import com.taldeno.gameday.walls.WallKind
import java.time.Instant
import java.time.LocalDate

// Runs the how-to picked in the tour: the player features start a channel, the rest open the screen
// that sets them up.
private fun tryHowTo(
    model: AppViewModel,
    settingsNav: SettingsNav,
    sheetOpen: MutableState<Boolean>,
    section: MutableState<Section>,
    shownGame: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    focused: MutableState<GameView?>,
    restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    hopperOpen: MutableState<Boolean>,
    hopList: MutableState<Pair<List<LiveChannel>, Int>?>,
    settingsOpen: MutableState<Boolean>,
    wallsOpen: MutableState<Boolean>,
    to: HowTo,
) {
    // With no start list, switches to Live TV and shows a three-second notice instead of playing.
    // Otherwise it clears the shown game, the game flag, the wall look, focus and any restart
    // offer before setting the hop list, so the player opens without leftovers from an earlier
    // screen.
    fun play(start: Pair<List<LiveChannel>, Int>?, hopper: Boolean = false) {
        if (start == null) {
            setSection(section, Section.LIVE_TV)
            AppNotice.show(Notice("Pick a channel in Live TV to try it"), 3000)
            return
        }
        setShownGame(shownGame, null)
        gameOpen.value = false
        setWallLook(wallLook, null)
        setFocused(focused, null)
        setRestartOffer(restartOffer, null)
        hopperOpen.value = hopper
        setHopList(hopList, start)
    }

    // The sheet closes for every how-to, whichever branch runs below.
    sheetOpen.value = false
    val tv = model.liveTv
    // Both lists come from the live TV model, with each row mapped through forPlayer before use.
    val recent = tv.rows(TvSource.Recent).map { it.forPlayer() }
    val favs = tv.rows(TvSource.Favorites).map { it.forPlayer() }
    // Need something on the dial to hop/peek/rewind — Recent first, then the favourites. Nothing at all →
    // point them there instead.
    val start = recent.ifEmpty { favs }
        .let { r -> if (r.isEmpty()) null else r to 0 }
    // PEEK and REWIND take the same path; only HOPPER sets hopperOpen. For example, with no recent
    // rows and two favourites, all three start at index 0 of the favourites.
    when (to) {
        HowTo.PEEK     -> play(start, hopper = false)
        HowTo.REWIND   -> play(start, hopper = false)
        HowTo.HOPPER   -> play(start, hopper = true)
        HowTo.NUMBERS  -> {
            // Numbers are tried against the favourites. Until there is at least one, point them there.
            if (favs.isNotEmpty()) play(favs to 0, hopper = false)
            else {
                setSection(section, Section.LIVE_TV)
                // This notice stays up for 3500 ms, longer than the 3000 ms one in play.
                AppNotice.show(Notice("Hold OK on a channel and pick Add to favourites"), 3500)
            }
        }
        // These are set up in Settings, so open the matching page there.
        HowTo.PHONE, HowTo.SPOILERS, HowTo.TRANSLATE -> {
            // The Settings navigator is pointed at the page mapped from this how-to before the
            // Settings panel is marked open.
            settingsNav.open(SettingsShortcuts.forHowTo(to))
            settingsOpen.value = true
        }
        // Walls need no channel, so they skip the start list and only switch to Sports and open
        // the walls panel.
        HowTo.WALLS -> { setSection(section, Section.SPORTS); wallsOpen.value = true }
    }
}

/**
 * Takes the how-to first and passes the same state holders unchanged to tryHowTo, which takes it
 * last.
 */
private fun onTryHowTo(
    to: HowTo,
    model: AppViewModel,
    settingsNav: SettingsNav,
    sheetOpen: MutableState<Boolean>,
    section: MutableState<Section>,
    shownGame: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    focused: MutableState<GameView?>,
    restartOffer: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    hopperOpen: MutableState<Boolean>,
    hopList: MutableState<Pair<List<LiveChannel>, Int>?>,
    settingsOpen: MutableState<Boolean>,
    wallsOpen: MutableState<Boolean>,
) {
    tryHowTo(
        model, settingsNav, sheetOpen, section, shownGame, gameOpen, wallLook, focused,
        restartOffer, hopperOpen, hopList, settingsOpen, wallsOpen, to,
    )
}

/**
 * Clears the preview and the wall look while opening the game, so only the chosen view stays on
 * screen.
 */
private fun openGame(
    view: GameView,
    preview: MutableState<GameView?>,
    gameOpen: MutableState<Boolean>,
    wallLook: MutableState<Pair<Wall, Int>?>,
    shownGame: MutableState<GameView?>,
) {
    setPreview(preview, null)
    gameOpen.value = true
    setWallLook(wallLook, null)
    setShownGame(shownGame, view)
}

/**
 * Zero or negative timestamps read as "not yet". Minutes come from integer division: 90 min gives
 * "1 h ago", hours are used below 2880 min (48 h), and 3000 min gives 3000/1440 = "2 days ago". A
 * timestamp in the future gives a negative count and reads "just now".
 */
private fun ago(at: Long): String {
    if (at <= 0L) return "not yet"
    val min = (System.currentTimeMillis() - at) / 60_000
    return when {
        min < 1L -> "just now"
        min < 60L -> "$min min ago"
        min < 2880L -> "${min / 60} h ago"
        else -> "${min / 1440} days ago"
    }
}

// Builds the player request for a watch-log entry; when the title's details can't be loaded, the item is
// relocated and looked up once more.
private suspend fun resumePlay(vod: VodModel, e: WatchEntry): VodPlay? {
    // Kept as a var because a relocation swaps in the found item, whose id, title and year are
    // then used for the URL and the request.
    var item = e.item
    // Movies try the stored id first, then relocate and look up the found id once; if either step
    // yields nothing, the result is null.
    if (item.kind == VodKind.MOVIE) {
        val details = vod.movie(item.id)
            ?: vod.relocate(item)?.let { found -> item = found; vod.movie(found.id) }
            ?: return null
        // The position resumes only for an unfinished entry; otherwise playback starts at 0.
        // Duration goes from seconds to milliseconds, so 5400 s becomes 5,400,000.
        return VodPlay(
            item,
            item.title,
            item.year ?: "",
            vod.movieUrl(item.id, details.ext),
            details.ext,
            if (!e.finished) e.positionMs else 0L,
            details.durationSecs * 1000,
        )
    }
    // Series use the same single relocate-and-retry before episodes are searched.
    val details = vod.series(item.id)
        ?: vod.relocate(item)?.let { found -> item = found; vod.series(found.id) }
        ?: return null
    // Episodes from every season are joined in the order the seasons map yields them, and that
    // order decides which one is first.
    val episodes = details.seasons.values.flatten()
    // By id first, then by season and number; the first episode only when the entry never had an id.
    val episode = episodes.firstOrNull { it.id == e.episodeId }
        ?: episodes.firstOrNull { it.season == e.season && it.number == e.episode }
        ?: episodes.firstOrNull()?.takeIf { e.episodeId == null }
        ?: return null
    // The subtitle reads like "S2 E5 · title". The position is kept only when the entry is neither
    // up next nor finished. The full episode list is passed along with the chosen episode.
    return VodPlay(
        item,
        item.title,
        "S${episode.season} E${episode.number}  \u00b7  ${episode.title}",
        vod.episodeUrl(episode.id, episode.ext),
        episode.ext,
        if (!e.upNext && !e.finished) e.positionMs else 0L,
        episode.durationSecs * 1000,
        episode,
        episodes,
    )
}

/**
 * These one-line readers return the current value of a State, and the setters below assign to a
 * MutableState. Callers read and write screen state only through them.
 */
private fun licenceAccepted(state: State<Boolean>): Boolean = state.value

private fun uiState(state: State<UiState>): UiState = state.value

private fun readStrings(state: State<List<String>>): List<String> = state.value

private fun setShownGame(state: MutableState<GameView?>, view: GameView?) { state.value = view }

private fun setFocused(state: MutableState<GameView?>, view: GameView?) { state.value = view }

private fun setGuideAt(state: MutableState<Long?>, new: Long?) { state.value = new }

private fun setWallLook(state: MutableState<Pair<Wall, Int>?>, pick: Pair<Wall, Int>?) { state.value = pick }

private fun readLabel(state: State<String>): String = state.value

private fun setWallKind(state: MutableState<WallKind>, kind: WallKind) { state.value = kind }

private fun savedWalls(state: State<WallData.Saved>): WallData.Saved = state.value

private fun reminders(state: State<Reminders>): Reminders = state.value

private fun setNotice(state: MutableState<Notice?>, notice: Notice?) { state.value = notice }

private fun setFinalsOpen(state: MutableState<Pair<String, WallKind>?>, open: Pair<String, WallKind>?) {
    state.value = open
}

private fun setStandingsDate(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }

private fun setFinalsAt(state: MutableState<Instant?>, at: Instant?) { state.value = at }

private fun setPreview(state: MutableState<GameView?>, view: GameView?) { state.value = view }

private fun setProfilesNav(state: MutableState<ProfilesNav.Page>, page: ProfilesNav.Page) { state.value = page }

private fun setSection(state: MutableState<Section>, to: Section) { state.value = to }

private fun setHowTo(state: MutableState<HowTo?>, to: HowTo?) { state.value = to }

private fun useCounts(state: State<Map<UseEvent, Int>>): Map<UseEvent, Int> = state.value

private fun watchLog(state: State<WatchLog>): WatchLog = state.value

private fun readText(state: State<String>): String = state.value

private fun readStringSet(state: State<Set<String>>): Set<String> = state.value

private fun howToSet(state: State<Set<HowTo>>): Set<HowTo> = state.value

private fun startOn(state: State<StartOn>): StartOn = state.value

private fun liveTvState(state: State<LiveTvState>): LiveTvState = state.value

/**
 * Holds the channel list with the index to start at; null means no hop list is active.
 */
private fun setHopList(state: MutableState<Pair<List<LiveChannel>, Int>?>, new: Pair<List<LiveChannel>, Int>?) {
    state.value = new
}

/**
 * The restart offer pairs a channel list and its index with a RestartOption; null clears it, as
 * play does before starting.
 */
private fun setRestartOffer(
    state: MutableState<Pair<Pair<List<LiveChannel>, Int>, RestartOption>?>,
    new: Pair<Pair<List<LiveChannel>, Int>, RestartOption>?,
) {
    state.value = new
}

private fun vodState(state: State<VodState>): VodState = state.value

private fun setVodFocus(state: MutableState<VodItem>, focused: VodItem) { state.value = focused }

private fun setVodPlay(state: MutableState<VodPlay>, play: VodPlay) { state.value = play }

private fun setVodCategory(state: MutableState<VodCategory>, category: VodCategory) { state.value = category }

private fun setVodKind(state: MutableState<VodKind>, kind: VodKind) { state.value = kind }

private fun openVodTitle(state: MutableState<VodItem>, item: VodItem) { state.value = item }

private fun vodKind(state: State<VodKind>): VodKind = state.value

private fun setResumeEntry(state: MutableState<WatchEntry>, playEntry: WatchEntry) { state.value = playEntry }

private fun channelHopper(state: State<ChannelHopper>): ChannelHopper = state.value

/**
 * Uses intValue because MutableIntState stores a primitive int rather than a boxed value.
 */
private fun setHopFamily(state: MutableIntState, new: Int) { state.intValue = new }

private fun nudgeMode(state: State<NudgeMode>): NudgeMode = state.value

private fun tickerMode(state: State<TickerMode>): TickerMode = state.value

private fun flagValue(state: State<Boolean>): Boolean = state.value

private fun hopHistory(state: State<HopHistory>): HopHistory = state.value

/**
 * Returns the current search-open state as its own SearchOpen type rather than a plain flag.
 */
private fun searchOpen(state: State<SearchOpen>): SearchOpen = state.value
