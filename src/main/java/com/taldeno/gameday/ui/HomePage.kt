/*
 * Builds the home screen of a TV app with Compose for TV. HomePage derives the hero, jump-back,
 * coming-up and door lists from a HomeWorld and passes them, with its focus and scroll state, to
 * HomePageContent; the smaller composables here draw the hero, welcome cards, doors, rows and
 * cards. Focus runs on string keys: focusKey gives each card a FocusRequester from one map per
 * page and records the focused key in HomeNav, so on return the page can refocus that card or its
 * first one. heroHold and jumpHold build long-press menus, and HomePage shows a HoldMenu while its
 * hold state is non-null. progressOf and left turn programme and playback times into a fraction or
 * a label.
 */
package com.taldeno.gameday.ui

import android.content.res.Resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage
import com.taldeno.gameday.GameView
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.home.ComingItem
import com.taldeno.gameday.home.Door
import com.taldeno.gameday.home.DoorHint
import com.taldeno.gameday.home.Doors
import com.taldeno.gameday.home.HeroItem
import com.taldeno.gameday.home.HomeFeed
import com.taldeno.gameday.home.HomeWorld
import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.home.HowToRow
import com.taldeno.gameday.home.JumpItem
import com.taldeno.gameday.home.Suggestion
import com.taldeno.gameday.match.League
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row of the favourite channels as numbered tiles, each showing its logo, its name, the programme
 * on now and how far that programme has run. Clicking a tile plays the whole list starting at that
 * tile's index.
 */
@Composable
internal fun YourChannels(
    actions: HomeActions,
    channels: List<LiveChannel>,
    nowOn: (Long) -> Programme?,
    focusRegistry: HomeFocusRegistry,
    focusKey: (String) -> Modifier,
    compact: Boolean = false,
) {
    // Taken once per composition, so every tile's progress bar is measured against the same
    // instant.
    val now = Instant.now()
    androidx.compose.foundation.layout.Column {
        SectionTitle(title = "Your channels", onSeeAll = { actions.door(Door.LIVE_TV) })
        BoxWithConstraints(Modifier.padding(horizontal = 32.dp)) {
            // Compact mode tightens both the gap between tiles and their height (86 instead of 96
            // dp).
            val gap = if (compact) 12.dp else 14.dp
            // focusRestorer sends focus entering the row back to the last focused tile, falling
            // back to the registry's requester, which only the first tile carries.
            LazyRow(
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 22.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                modifier = Modifier.clipToBounds().focusRestorer { focusRegistry.yourChannels },
            ) {
                // Channel ids are the item keys, and LazyRow requires them to be distinct, so a
                // list with a repeated id cannot be shown.
                itemsIndexed(
                    items = channels,
                    key = { _, channel -> channel.id },
                ) { index, ch ->
                    // Tile face: ordinal, brand logo, channel title, the programme on now
                    // and a progress bar for it.
                    HomeCard(
                        focusKey("ch:" + ch.id).then(if (index == 0) Modifier.focusRequester(focusRegistry.yourChannels) else Modifier),
                        128.dp,
                        (if (compact) 86 else 96).dp,
                        remember(actions, channels, index) { { actions.playChannel(channels, index) } },
                    ) {
                        // Null when nothing is listed for the channel; the subtitle then reads
                        // "Live" and the progress bar is left out.
                        val programme = nowOn(ch.id)
                        Column(
                            Modifier
                                .padding(horizontal = 11.dp, vertical = 9.dp),
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                // The ordinal is one-based, so the first tile shows "1". "tnum"
                                // selects tabular digits so that numbers of different widths line
                                // up.
                                Text(
                                    text = (index + 1).toString(),
                                    color = Palette.text,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 24.sp,
                                    style = TextStyle(fontFeatureSettings = "tnum"),
                                    modifier = Modifier.weight(1f),
                                )
                                LogoTile(ch, width = 40.dp, height = 28.dp)
                            }
                            // The weighted spacer takes the free height and pushes the title and
                            // programme lines to the bottom of the tile.
                            Spacer(Modifier.weight(1f))
                            Text(
                                text = ch.title,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 18.sp,
                            )
                            Text(
                                text = programme?.title ?: "Live",
                                color = Palette.paper72,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Null unless the programme is running at `now` (see progressOf), so the
                        // bar appears only for programmes that are actually on.
                        val progress = progressOf(programme, now)
                        if (progress != null) {
                            // The bar is aligned inside the card's BoxScope, not inside the
                            // Column, which lets it sit on the card's bottom edge beneath the
                            // text.
                            BottomBar(
                                progress = progress,
                                color = Palette.paper72,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(horizontal = 11.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Loads the home artwork for a resource id off the main thread.
@Composable
fun rememberArt(id: Int): ImageBitmap? {
    // Resources are read here, in composition, because LocalContext cannot be read inside the
    // producer coroutine.
    val res: Resources = LocalContext.current.resources
    // Keyed on id, so the load starts again when the id changes. The result is null until the
    // first load finishes, and callers must handle that.
    return produceState<ImageBitmap?>(null, id) {
        value = withContext(Dispatchers.IO) { HomeArt.load(res, id) }
    }.value
}

/** Left and right margin of the home rows. */
internal val HomeGutter = 32.dp

/** Card sizes of the home rows, in dp. */
internal class CardSize(val width: Int, val height: Int, val pad: Int)

/** The densities the home rows are drawn at. */
internal enum class DspDensity(val smallCard: CardSize, val rowHeight: Int) {
    /**
     * 236×112 dp cards with 12 dp padding in a 132 dp row leave 20 dp of height for the focus
     * scale and the border.
     */
    JumpBack(CardSize(236, 112, 12), 132),
}

/** Focus handles the home rows restore to. */
internal class HomeFocusRegistry {
    /**
     * One requester, attached to the first channel tile and given to the row's focusRestorer as
     * its fallback.
     */
    val yourChannels = FocusRequester()
}

/**
 * Locale.US keeps names in English whatever the device language, e.g. "Sat", "Mar" and "7:30 PM".
 * ComingBody upper-cases the day and month.
 */
internal val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE", Locale.US)
internal val MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM", Locale.US)
internal val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

/**
 * The home page: the first screen (art, header, welcome or hero, the first rail and the doors),
 * then the rails below it. Focus and scroll are kept in [nav] across visits.
 */
@Composable
internal fun HomePage(
    world: HomeWorld,
    sports: Boolean,
    favourites: List<LiveChannel>,
    suggestions: List<Suggestion>,
    hints: Map<Door, DoorHint>,
    nowOn: (Long) -> Programme?,
    howTos: HowToRow,
    nav: HomeNav,
    actions: HomeActions,
    wallSize: (GameView) -> Int,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    cogReturn: CogReturn,
    onSection: (Section) -> Unit,
    watchIn: (@Composable ((String) -> Modifier).() -> Unit)? = null,
    showWelcome: Boolean = false,
) {
    // Each derived list is remembered against the inputs it is built from, so it is rebuilt only
    // when world, hero or sports change, not on every recomposition.
    val hero = remember(world) { HomeFeed.hero(world) }
    val jump = remember(world, hero) { HomeFeed.jumpBackIn(world, hero) }
    val coming = remember(world) { HomeFeed.comingUp(world) }
    val doors = remember(sports) { Doors.order(sports) }
    // Null unless the welcome is switched on and there is at least one suggestion, so later code
    // can call first() on it without a check.
    val welcome = suggestions.takeIf { showWelcome && it.isNotEmpty() }
    val cog = rememberHeaderCog(cogReturn)
    val scope = rememberCoroutineScope()
    // The scroll starts where nav left it, which restores the page's position on a return visit.
    val scroll = rememberScrollState(nav.scroll)
    val firstScreenBottom = remember { mutableFloatStateOf(0f) }
    // Maps focus keys such as "hero", "door:SPORTS" or "ch:12" to their requesters. Filled during
    // composition by focusKey, so only cards composed so far have an entry.
    val requesters = remember { HashMap<String, FocusRequester>() }
    val focused = remember { mutableStateOf<String?>(null) }
    // Non-null while a long-press menu is open; the HoldMenu below is drawn from it.
    val hold = remember { mutableStateOf<HomeHold?>(null) }
    // The first card of the first screen: where Home in the header sends focus.
    val defaultKey = when {
        // The key formats here must match the ones Welcome, Hero and Doors pass to focusKey, or
        // Home would find no requester. doors.first() needs a non-empty door list.
        welcome != null -> "welcome:${welcome.first().howTo.name}"
        hero != null -> "hero"
        else -> "door:${doors.first().name}"
    }
    // Wraps the latest defaultKey in a state object, so code holding firstKey reads the current
    // first card even after welcome or hero changes.
    val firstKey = rememberUpdatedState<String?>(defaultKey)

    // Keyed on nav, so the effect is disposed and set up again if a different HomeNav is passed
    // in.
    DisposableEffect(nav) { HomeNavScrollDisposable(nav, scroll) }

    HomePageContent(
        scroll, firstScreenBottom, hero, welcome, world, nav, defaultKey, scope, requesters, firstKey,
        onSection, onSearch, onSettings, cog, actions, favourites, nowOn, wallSize, sports, jump, doors,
        hints, focused, hold, watchIn, coming, howTos,
    ).invoke()

    // Dismissing the menu clears the state to null, which removes the menu on the next
    // recomposition.
    hold.value?.let { h ->
        HoldMenu(h.title, h.choices) { hold.value = null }
    }

    // Back on the page, focus returns to the card last focused, else to the first one.
    LaunchedEffect(Unit) {
        // When the header cog reports landing, this effect leaves focus where it is.
        if (cog.landing) return@LaunchedEffect
        // Falls back in order: the saved key's requester, then the first card's, then nothing. A
        // saved card that is no longer composed therefore lands focus on the first card.
        val key = nav.focusKey ?: defaultKey
        (requesters[key] ?: requesters[defaultKey])?.let { requestSoon(it) }
    }
}

/** Attaches the requester for [key] and records it as the page's focus when it gets focus. */
internal fun focusKey(
    requesters: HashMap<String, FocusRequester>,
    nav: HomeNav,
    focused: MutableState<String?>,
    key: String,
): Modifier = Modifier
    .focusRequester(requesters.getOrPut(key) { FocusRequester() })
    .onFocusChanged {
        // Only gaining focus is recorded, so losing focus keeps the last key. That is what the
        // page restores to on return.
        if (it.isFocused) {
            // Writing to nav keeps the key past this composition, and the focused state lets the
            // current page react to the change.
            nav.focusKey = key
            focused.value = key
        }
    }

/** Scrolls the page to the top and puts focus on its first card. */
internal fun CoroutineScope.toTop(scroll: ScrollState, firstKey: String?, requesters: HashMap<String, FocusRequester>) {
    // Runs in the caller's scope so the scroll can animate. Focus is requested only after the
    // scroll animation finishes.
    launch {
        scroll.animateScrollTo(0)
        // A null firstKey or a key with no registered requester leaves focus alone. runCatching
        // stops requestFocus on an unattached requester from throwing out of the coroutine.
        firstKey?.let { requesters[it] }?.let { runCatching { it.requestFocus() } }
    }
}

/** The page header: the home wordmark, the section tabs with search, and the settings cog. */
@Composable
internal fun HomeHeader(
    onHome: () -> Unit,
    onSection: (Section) -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    cog: HeaderCog,
) {
    // The home mark is always shown as selected, and the centre tabs are given Section.HOME as the
    // current section.
    TabHeader(
        modifier = Modifier.fillMaxWidth().padding(horizontal = HomeGutter, vertical = 18.dp),
        start = { HomeMark(selected = true, onClick = onHome) },
        centre = { HeaderTabs(Section.HOME, onSection, onSearch, cog) },
        end = { HeaderEnd(onSettings, cog) },
    )
}

/** The backdrop behind the first screen, from the hero or the first suggestion. */
@Composable
internal fun HeroArt(hero: HeroItem?, welcome: List<Suggestion>?, world: HomeWorld) {
    val art = Modifier.fillMaxWidth().height(420.dp)
    // The welcome takes precedence over any hero. Reminder and Channel heroes, and no hero, draw
    // no backdrop at all.
    when {
        // The plain gradient runs from the card colour down to the page background.
        welcome != null -> Box(art.background(Brush.verticalGradient(listOf(Palette.card, Palette.bg))))
        hero is HeroItem.Resume -> Backdrop(hero.entry.item, art, alpha = 0.5f)
        hero is HeroItem.New -> Backdrop(hero.item, art, alpha = 0.5f)
        hero is HeroItem.Game -> GameArt(hero.view.game.league, art, alpha = 0.5f)
        hero is HeroItem.Wall -> GameArt(hero.view.game.league, art, alpha = 0.5f)
        else -> Unit
    }
}

/** The hero card: the one thing most worth watching now. Hold offers to put it away. */
@Composable
internal fun Hero(
    hero: HeroItem,
    world: HomeWorld,
    favourites: List<LiveChannel>,
    nowOn: (Long) -> Programme?,
    wallSize: (GameView) -> Int,
    focusKey: (String) -> Modifier,
    actions: HomeActions,
    onHold: (HeroItem) -> Unit,
) {
    // Picks the kicker, the title and a sub-line for each kind of hero. For example, a Wall hero
    // whose wallSize is 4 reads "4 games on one screen". A Channel with nothing listed reads
    // "Live", and a New item without a genre gets "", which is then hidden.
    val (kicker, title, line) = when (hero) {
        is HeroItem.Game -> Triple("Your team · live", hero.view.game.headline(), hero.view.game.detail)
        is HeroItem.Wall -> Triple("${hero.kind.kicker} wall", hero.view.game.headline(), "${wallSize(hero.view)} games on one screen")
        is HeroItem.Reminder -> Triple("Your reminder", hero.date.name, hero.date.detail)
        is HeroItem.Resume -> Triple("Continue watching", hero.entry.displayTitle(), left(hero.entry))
        is HeroItem.Channel -> Triple("Your channel", hero.channel.title, nowOn(hero.channel.id)?.title ?: "Live")
        is HeroItem.New -> Triple("New", hero.item.name, hero.item.genre ?: "")
    }
    // A Reminder without a game view opens the wall page for its kind instead of playing a game.
    val play: () -> Unit = {
        when (hero) {
            is HeroItem.Game -> actions.playGame(hero.view)
            is HeroItem.Wall -> actions.openWall(hero.view)
            is HeroItem.Reminder -> hero.view?.let(actions.playGame) ?: actions.wallPage(hero.date.kind)
            is HeroItem.Resume -> actions.resume(hero.entry)
            is HeroItem.Channel -> {
                // indexOfFirst returns -1 when the channel is not a favourite. In that case it
                // plays alone, and coerceAtLeast turns -1 into 0. With favourites [A, B, C] and
                // hero B, playback starts at index 1 of the favourites.
                val i = favourites.indexOfFirst { it.id == hero.channel.id }
                actions.playChannel(if (i >= 0) favourites else listOf(hero.channel), i.coerceAtLeast(0))
            }
            is HeroItem.New -> actions.openTitle(hero.item)
        }
    }
    Column(Modifier.padding(start = HomeGutter, top = 28.dp, end = HomeGutter)) {
        Kicker(kicker, tight = true)
        Text(title, color = Palette.text, fontSize = 34.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank lines are skipped, such as a Resume whose left() returned "" or a New item without
        // a genre, so no empty row is drawn.
        if (line.isNotBlank()) Text(line, color = Palette.paper72, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(16.dp))
        // Only the Watch button takes focus; it is registered as "hero", the key HomePage uses as
        // its first card when there is no welcome.
        HomeCard(focusKey("hero"), 180.dp, 48.dp, play, { onHold(hero) }) {
            Text("Watch", Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** First-run suggestions: each opens its how-to. */
@Composable
internal fun Welcome(suggestions: List<Suggestion>, focusKey: (String) -> Modifier, onOpen: (HowTo) -> Unit) {
    Row(
        Modifier.padding(start = HomeGutter, top = 24.dp, end = HomeGutter),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // One 300×150 card per suggestion, keyed "welcome:<name>" so that the first one matches
        // HomePage's defaultKey.
        suggestions.forEach { s ->
            HomeCard(focusKey("welcome:${s.howTo.name}"), 300.dp, 150.dp, { onOpen(s.howTo) }) {
                Column(Modifier.padding(14.dp)) {
                    Kicker(s.kicker, tight = true)
                    Text(s.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(s.body, color = Palette.paper72, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** The doors to the four sections, each with its hint lines. */
@Composable
internal fun Doors(doors: List<Door>, hints: Map<Door, DoorHint>, focusKey: (String) -> Modifier, actions: HomeActions, top: Dp) {
    Row(
        Modifier.padding(start = HomeGutter, top = top, end = HomeGutter),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        doors.forEach { door ->
            val hint = hints[door]
            // Registered as "door:<name>", the same form as HomePage's last-resort first key.
            HomeCard(focusKey("door:${door.name}"), 220.dp, 110.dp, { actions.door(door) }) {
                Column(Modifier.padding(14.dp)) {
                    Text(doorTitle(door), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    if (hint != null) {
                        // Three hint lines under the title fit the door's height only at a tight line height.
                        Text(hint.lead, color = if (hint.live) Palette.live else Palette.paper72, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1)
                        Text(hint.first, color = Palette.paper72, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(hint.second, color = Palette.dim, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive when over the enum, so adding a Door constant will not compile until it gets a
 * title here.
 */
private fun doorTitle(door: Door): String = when (door) {
    Door.SPORTS -> Section.SPORTS.label
    Door.LIVE_TV -> Section.LIVE_TV.label
    Door.MOVIES -> Section.MOVIES.label
    Door.SHOWS -> Section.SHOWS.label
}

/** A row title, with an optional "See all" at its end. */
@Composable
internal fun SectionTitle(title: String, top: Dp = 0.dp, onSeeAll: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = HomeGutter, top = top, end = HomeGutter, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes all the free width, which pushes "See all" to the row's end.
        Text(title, Modifier.weight(1f), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        if (onSeeAll != null) {
            // RoundedCornerShape(50) means 50 percent corners, which gives a pill with fully round
            // ends.
            Surface(onClick = onSeeAll, shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50))) {
                Text("See all", Modifier.padding(horizontal = 12.dp, vertical = 4.dp), fontSize = 12.sp)
            }
        }
    }
}

/** A focus-scaling card of the home rows. */
@Composable
internal fun HomeCard(
    modifier: Modifier,
    width: Dp,
    height: Dp,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same shape is used for the surface and its focus border, so the 2 dp ring follows the
    // card's corners.
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.size(width, height),
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused,
            focusedContentColor = Palette.text,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Palette.focusRing), shape = shape)),
    ) { content() }
}

/** A thin progress bar along a card's bottom edge. */
@Composable
internal fun BottomBar(progress: Float, color: Color, modifier: Modifier = Modifier) {
    // A full-width 3 dp track holds the fill on top of it.
    Box(modifier.fillMaxWidth().height(3.dp).background(Palette.paper10)) {
        // The fraction is clamped to 0–1, so values out of range give an empty or full bar rather
        // than a bar that overflows.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(color))
    }
}

/** How far [programme] has run at [now]; null when there is none or it isn't on. */
internal fun progressOf(programme: Programme?, now: Instant): Float? {
    // Times are compared as epoch seconds; p.start and p.stop must use the same unit as `at`.
    val p = programme ?: return null
    val at = now.epochSecond
    // Rejects empty or reversed slots, which also rules out dividing by zero, and any instant
    // outside the slot. The ends themselves are included, giving 0 at start and 1 at stop.
    if (p.stop <= p.start || at < p.start || at > p.stop) return null
    // Example: start 1000, stop 4600, now 1900 gives 900 / 3600 = 0.25.
    return (at - p.start).toFloat() / (p.stop - p.start)
}

/** A channel's logo on a small dark tile. */
@Composable
internal fun LogoTile(channel: LiveChannel, width: Dp, height: Dp) {
    Box(Modifier.size(width, height).clip(RoundedCornerShape(4.dp)).background(Palette.bg), contentAlignment = Alignment.Center) {
        // Fit keeps the whole logo visible within a 3 dp inset, letterboxing it on the dark tile
        // rather than cropping it.
        AsyncImage(model = channel.icon, contentDescription = null, modifier = Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
    }
}

/** A league's wash behind a game card. */
@Composable
internal fun GameArt(league: League, modifier: Modifier, alpha: Float) {
    // Two alphas multiply: at alpha 0.5 the accent starts at 0.6 × 0.5 = 0.3 opacity and fades to
    // transparent toward the far corner.
    Box(modifier.alpha(alpha).background(Brush.linearGradient(listOf(Palette.accent.copy(alpha = 0.6f), Color.Transparent))))
}

/** A title's poster as a card backdrop. */
@Composable
internal fun Backdrop(item: VodItem, modifier: Modifier, alpha: Float) {
    // Crop fills the whole area and trims the poster's edges rather than letterboxing it.
    AsyncImage(model = item.poster, contentDescription = null, modifier = modifier.alpha(alpha), contentScale = ContentScale.Crop)
}

/** Time left of a part-watched title, e.g. "42 min left". */
internal fun left(entry: WatchEntry): String {
    // With no known duration it returns "", which Hero treats as a blank line and hides.
    if (entry.durationMs <= 0) return ""
    // Integer division rounds down to whole minutes. Example: 5,400,000 ms long, watched to
    // 2,880,000 ms, leaves 2,520,000 / 60,000 = 42, so "42 min left". A position past the end is
    // clamped to 0.
    val mins = ((entry.durationMs - entry.positionMs).coerceAtLeast(0) / 60_000).toInt()
    // Less than a full minute left rounds down to 0 and reads "Almost done".
    return if (mins > 0) "$mins min left" else "Almost done"
}

/** The hold menu of the hero: put it away for now. */
internal fun heroHold(item: HeroItem, world: HomeWorld, actions: HomeActions): HomeHold? = when (item) {
    is HeroItem.Resume -> jumpHold(JumpItem.Title(item.entry), emptyList(), actions)
    is HeroItem.New -> HomeHold(item.item.name, listOf(
        HoldChoice("Not now") { actions.notNow(item.key) },
        HoldChoice("Not interested") { actions.notInterested(item.item) },
    ), null)
    else -> HomeHold(heroTitle(item), listOf(HoldChoice("Not now") { actions.notNow(item.key) }), null)
}

/**
 * Unlike the hero's own kicker, a Wall menu title is the kind's kicker alone, without the word
 * "wall".
 */
private fun heroTitle(item: HeroItem): String = when (item) {
    is HeroItem.Game -> item.view.game.headline()
    is HeroItem.Wall -> item.kind.kicker
    is HeroItem.Reminder -> item.date.name
    is HeroItem.Resume -> item.entry.displayTitle()
    is HeroItem.Channel -> item.channel.title
    is HeroItem.New -> item.item.name
}

/** The hold menu of a part-watched title. */
internal fun jumpHold(item: JumpItem.Title, jump: List<JumpItem>, actions: HomeActions): HomeHold? {
    // All three choices act on this one entry: remove it, mark it watched, or mark its item as not
    // interested.
    val e = item.entry
    return HomeHold(e.displayTitle(), listOf(
        HoldChoice("Remove from Continue watching") { actions.removeContinue(e) },
        HoldChoice("Mark as watched") { actions.markWatched(e) },
        HoldChoice("Not interested") { actions.notInterested(e.item) },
    ), null)
}

/**
 * Builds the click handler of a live game card in the jump-back row.
 */
internal fun jumpBackInGameAction(actions: HomeActions, item: JumpItem.Game): () -> Unit = { actions.playGame(item.view) }

/**
 * Builds the click handler of a continue-watching card, which resumes the entry.
 */
internal fun jumpBackInTitleAction(actions: HomeActions, item: JumpItem.Title): () -> Unit = { actions.resume(item.entry) }

/** The live game card's face ([HomeCardGameContent]). */
internal fun jumpBackInGameCard(item: JumpItem.Game, pad: Modifier, hide: (GameView) -> Boolean): @Composable BoxScope.() -> Unit =
    { with(HomeCardGameContent(item, pad, hide)) { Content() } }

/** The continue-watching card's face ([HomeCardTitleContent]). */
internal fun jumpBackInTitleCard(item: JumpItem.Title, pad: Modifier): @Composable BoxScope.() -> Unit =
    { with(HomeCardTitleContent(item, pad)) { Content() } }

/** Games of your teams and wall days ahead: a game plays, a wall day toggles its reminder. */
@Composable
internal fun ComingUp(items: List<ComingItem>, zone: ZoneId, nav: HomeNav, focusKey: (String) -> Modifier, actions: HomeActions) {
    // Each card keeps the same "up:<key>" string both as its lazy item key and as its focus key,
    // so restoring focus and the list's identity use one key.
    Column {
        SectionTitle("Coming up")
        LazyRow(
            state = nav.row("coming"),
            contentPadding = PaddingValues(horizontal = HomeGutter, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(items, key = { "up:" + it.key }) { item ->
                val at = item.at.atZone(zone)
                // Remembered per actions and item. Team games play, and every other item toggles
                // its reminder.
                val click = remember(actions, item) {
                    if (item is ComingItem.TeamGame) ComingUpPlayAction(actions, item) else ComingUpRemindAction(actions, item)
                }
                HomeCard(focusKey("up:" + item.key), 270.dp, 70.dp, click) {
                    when (item) {
                        is ComingItem.TeamGame -> ComingBody(
                            DAY.format(at), at.dayOfMonth.toString(), MONTH.format(at), "Your team",
                            item.view.game.headline(), item.view.game.league.short + " · " + TIME.format(at), null,
                        )
                        is ComingItem.WallDay -> ComingBody(
                            DAY.format(at), at.dayOfMonth.toString(), MONTH.format(at),
                            if (item.reminded) "Your reminder" else "Wall", item.date.kind.kicker,
                            listOf(item.date.name, if (item.date.timed) TIME.format(item.date.at.atZone(zone)) else "")
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            item.reminded,
                        )
                    }
                }
            }
        }
    }
}

/** A coming-up card's face: the date block, then label, title and sub line; a bell when [reminded] is known. */
@Composable
internal fun ComingBody(day: String, dayOfMonth: String, month: String, label: String, title: String, subline: String, reminded: Boolean?) {
    // Three parts in a row: a 40 dp date block, text that takes the free width, and an optional
    // reminder word at the end.
    Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(day.uppercase(), color = Palette.dim, fontSize = 10.sp)
            Text(dayOfMonth, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(month.uppercase(), color = Palette.dim, fontSize = 10.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Only a confirmed reminder (true) turns the label the accent colour; false and null
            // both stay dim.
            Text(label, color = if (reminded == true) Palette.accent else Palette.dim, fontSize = 10.sp, maxLines = 1)
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subline, color = Palette.paper72, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Null shows nothing at the end; true shows "On" and false shows "Remind".
        if (reminded != null) Text(if (reminded) "On" else "Remind", color = Palette.dim, fontSize = 10.sp)
    }
}

/** How-to cards, then a card for all the guides. */
@Composable
internal fun GetMore(cards: List<HowTo>, howTos: HowToRow, nav: HomeNav, focusKey: (String) -> Modifier, actions: HomeActions) {
    Column {
        // The title carries the guide count, e.g. "3 of 8 learned".
        SectionTitle("Get more from Yagi TV  ·  ${howTos.learned} of ${howTos.total} learned")
        LazyRow(
            state = nav.row("howto"),
            contentPadding = PaddingValues(horizontal = HomeGutter, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each how-to card's click is remembered per actions and how-to, so the lambda is not
            // rebuilt on recomposition.
            items(cards, key = { "howto:" + it.name }) { h ->
                HowToCard(h, focusKey("howto:${h.name}"), onClick = remember(actions, h) { GetMoreGuideAction(actions, h) })
            }
            // Added after the how-to cards, so the card that opens all guides always comes last in
            // the row.
            item(key = "howto:all") {
                HomeCard(focusKey("howto:all"), 196.dp, 158.dp, actions.allGuides, content = allGuidesCardContent)
            }
        }
    }
}

/** The face of the card that opens every guide. */
internal val allGuidesCardContent: @Composable BoxScope.() -> Unit = {
    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("All guides", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("How-tos for every feature", color = Palette.paper72, fontSize = 11.sp)
    }
}
