/*
 * Builds the home screen as one vertically scrolling column with two blocks. The first block is
 * drawn over the hero art and holds the header, a welcome or hero panel, one rail and the doors.
 * The lower block lists the remaining rails. The first block's measured height is written into
 * firstScreenBottom for the caller. Focus is wired through one focusKey helper that shares
 * requesters, nav and focused, while the hold callbacks and the home button write into state the
 * caller owns. Whichever rail takes the first block's slot decides which rails the lower block
 * skips.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.home.ComingItem
import com.taldeno.gameday.home.Door
import com.taldeno.gameday.home.DoorHint
import com.taldeno.gameday.home.HeroItem
import com.taldeno.gameday.home.HomeWorld
import com.taldeno.gameday.home.HowToRow
import com.taldeno.gameday.home.JumpItem
import com.taldeno.gameday.home.Suggestion
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type, so an instance can be passed wherever a content lambda is
 * expected, and invoke renders from the values captured at construction.
 */
internal class HomePageContent(
    private val scroll: ScrollState,
    private val firstScreenBottom: MutableFloatState,
    private val hero: HeroItem?,
    private val welcome: List<Suggestion>?,
    private val world: HomeWorld,
    private val nav: HomeNav,
    private val defaultKey: String,
    private val scope: CoroutineScope,
    private val requesters: HashMap<String, FocusRequester>,
    private val firstKey: State<String?>,
    private val onSection: (Section) -> Unit,
    private val onSearch: () -> Unit,
    private val onSettings: () -> Unit,
    private val cog: HeaderCog,
    private val actions: HomeActions,
    private val favourites: List<LiveChannel>,
    private val nowOn: (Long) -> Programme?,
    private val wallSize: (GameView) -> Int,
    private val sports: Boolean,
    private val jump: List<JumpItem>,
    private val doors: List<Door>,
    private val hints: Map<Door, DoorHint>,
    private val focused: MutableState<String?>,
    private val hold: MutableState<HomeHold?>,
    private val watchIn: (@Composable ((String) -> Modifier).() -> Unit)?,
    private val coming: List<ComingItem>,
    private val howTos: HowToRow,
) : @Composable () -> Unit {

    /**
     * Binds the shared requesters, nav and focused state once, so children receive it as
     * ::focusKey and only supply a key.
     */
    private fun focusKey(key: String): Modifier = focusKey(requesters, nav, focused, key)

    @Composable
    override fun invoke() {
        // Remembered across recompositions and handed to whichever YourChannels call renders,
        // whether in the first block or below it.
        val registry = remember { HomeFocusRegistry() }
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
            Box(Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // The Box size is in pixels, so this stores the pixel height of the
                    // first-screen block each time its layout position is reported.
                    firstScreenBottom.floatValue = it.size.height.toFloat()
                }) {
                HeroArt(hero, welcome, world)
                Column {
                    // The home button sets nav.focusKey to defaultKey before starting toTop, and
                    // firstKey.value is read when the button is pressed, not when the header is
                    // composed.
                    HomeHeader(
                        onHome = {
                            nav.focusKey = defaultKey
                            scope.toTop(scroll, firstKey.value, requesters)
                        },
                        onSection = onSection,
                        onSearch = onSearch,
                        onSettings = onSettings,
                        cog = cog,
                    )
                    Column {
                        // Welcome suggestions take precedence over the hero, and with neither, a
                        // 30dp spacer takes their place above the rail and doors.
                        if (welcome != null) {
                            Welcome(welcome, ::focusKey, onOpen = { actions.guide(it, true) })
                        } else if (hero != null) {
                            Hero(hero, world, favourites, nowOn, wallSize, ::focusKey, actions) {
                                // The trailing callback stores the hold that heroHold builds into
                                // hold, which is state the caller owns.
                                hold.value = heroHold(it, world, actions)
                            }
                        } else {
                            Spacer(Modifier.height(30.dp))
                        }
                        // Picks the single rail slot of the first block: a title under the
                        // welcome, else Your channels when not in sports mode with a hero and
                        // favourites, else Jump back in when jump has items.
                        if (welcome != null) {
                            SectionTitle("Where to go", top = 24.dp)
                        } else if (!sports && hero != null && favourites.isNotEmpty()) {
                            YourChannels(actions, favourites, nowOn, registry, ::focusKey, true)
                        } else if (jump.isNotEmpty()) {
                            JumpBackIn(actions, favourites, jump, nowOn, world, {
                                hold.value = jumpHold(it, jump, actions)
                            }, LocalHideScore.current, Modifier.padding(top = 0.dp), ::focusKey, nav.row("jump"))
                        }
                        // Doors sit 4dp under the welcome title but 26dp below any other content.
                        Doors(
                            doors, hints, ::focusKey, actions, top = if (welcome != null) 4.dp else 26.dp
                        )
                    }
                }
            }
            Column(
                Modifier.padding(top = 18.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Rails already shown on the first screen are skipped here, so a rail never
                // appears in two places.
                if (!(welcome == null && !sports && hero != null && favourites.isNotEmpty()) && favourites.isNotEmpty()) {
                    YourChannels(actions, favourites, nowOn, registry, ::focusKey, false)
                }
                // Example: with welcome null, sports true and jump non-empty, Jump back in already
                // sits on the first screen, so this condition is false. With a welcome present,
                // both rails can appear down here instead.
                if (!(welcome == null && (sports || hero == null || favourites.isEmpty()))) {
                    if (jump.isNotEmpty()) {
                        JumpBackIn(actions, favourites, jump, nowOn, world, {
                            hold.value = jumpHold(it, jump, actions)
                        }, LocalHideScore.current, focusKey = ::focusKey, listState = nav.row("jump"))
                    }
                }
                // Prefixing keys with "watchin:" keeps this row's focus keys apart from the keys
                // other rows register.
                watchIn?.invoke { key -> focusKey("watchin:$key") }
                // ComingUp is skipped entirely when coming is empty, and otherwise gets the
                // world's zone along with nav and actions.
                if (coming.isNotEmpty()) {
                    ComingUp(coming, world.zone, nav, ::focusKey, actions)
                }
                // How-tos already offered by the welcome suggestions aren't repeated.
                var cards = howTos.cards
                // A card is dropped when it is equal to the howTo of any welcome suggestion.
                if (welcome != null) cards = cards.filter { c -> welcome.none { it.howTo == c } }
                GetMore(cards, howTos, nav, ::focusKey, actions)
            }
        }
    }
}
