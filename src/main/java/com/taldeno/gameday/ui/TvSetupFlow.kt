/*
 * Runs both live TV setup steps in one composable: a local city flag switches between the country
 * grid and the city grid, and picked holds the chosen country codes until Next. The model's state
 * is collected to supply the country and market lists, and the TvSetup helpers turn each choice
 * into a model update. Next on the countries step submits the picks and then either moves to the
 * city step or finishes. A city tile commits and finishes at once, and Skip ends setup from either
 * step.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.LiveTvModel

/**
 * Live TV setup: the countries whose channels to show, then, with the US among them, the city
 * whose local channels to use. [firstRun] is the onboarding's last step; Back on the countries
 * calls [onBack].
 */
@Composable
fun TvSetupFlow(liveTv: LiveTvModel, firstRun: Boolean, onBack: () -> Unit, onFinish: () -> Unit) {
    val s by liveTv.state.collectAsState()
    var city by remember { mutableStateOf(false) }
    // Seeded once from the first state seen; later state changes do not reset the picks, because
    // remember has no key.
    var picked by remember { mutableStateOf(TvSetup.initialCountries(s)) }
    val focus = rememberSetupFocus()
    val first = remember { FocusRequester() }
    // Back on the city step only returns to the countries step and keeps the picks; on the
    // countries step it leaves through onBack.
    BackHandler(onBack = { if (city) city = false else onBack() })
    // Runs again at each step change, so focus is requested on the new grid's first-focus tile.
    LaunchedEffect(city) { requestSoon(first) }
    Column(Modifier.fillMaxSize().setupKeys(focus).background(Palette.bg).padding(horizontal = 56.dp, vertical = 28.dp)) {
        if (firstRun) YagiWordmark(24.dp)
        Spacer(Modifier.height(10.dp))
        Text(if (city) "Your local channels" else "Which countries' channels?", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            if (city) "Pick your city for its local stations." else "Channels from other countries stay out of the way.",
            color = Palette.dim, fontSize = 13.sp,
        )
        Spacer(Modifier.height(14.dp))
        val markets = TvSetup.marketsFor(s)
        // The city grid needs both the flag and a market list for the current state.
        if (city && markets != null) {
            // A "No local channels" tile leads the list, so tile i above 0 is market i − 1; for
            // example, tile 3 shows markets[2].
            val rows = listOf<Pair<String, String>>("" to "No local channels") + markets.map { it.key to it.name }
            val start = TvSetup.focusIndex(markets, s.market)
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(rows.size) { i ->
                    val (key, name) = rows[i]
                    // A tile is marked when its key matches the saved market. Choosing a tile
                    // saves it and finishes, with no further confirm step.
                    PickTile(key == (s.market ?: ""), if (i == start) Modifier.focusRequester(first) else Modifier, {
                        TvSetup.marketChosen(liveTv, key)
                        onFinish()
                    }) {
                        Column(Modifier.padding(14.dp)) {
                            Text(name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            if (i > 0) Text(TvSetup.summary(markets[i - 1]), fontSize = 12.sp, color = Palette.dim, maxLines = 1)
                        }
                    }
                }
            }
        } else {
            LazyVerticalGrid(GridCells.Fixed(4), Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Countries are keyed by code, and only the first country in the list takes the
                // initial focus.
                items(s.countries, key = { it.code }) { c ->
                    PickTile(c.code in picked, if (c == s.countries.first()) Modifier.focusRequester(first) else Modifier, {
                        // Tapping toggles a code in or out of picked; nothing reaches the model
                        // until Next.
                        picked = if (c.code in picked) picked - c.code else picked + c.code
                    }) {
                        Column(Modifier.padding(14.dp)) {
                            Text(c.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text("${c.channels} channels", fontSize = 12.sp, color = Palette.dim, maxLines = 1)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.width(1.dp))
        SetupActions(
            focus,
            main = if (city) "Skip" else "Next  →",
            onMain = {
                when {
                    city -> { TvSetup.skip(liveTv, true); onFinish() }
                    picked.isEmpty() -> Unit
                    TvSetup.countriesChosen(liveTv, s.countries.map { it.code }.filter { it in picked }) -> city = true
                    else -> onFinish()
                }
            },
            secondary = if (city) null else "Skip",
            onSecondary = { TvSetup.skip(liveTv, true); onFinish() },
        )
    }
}
