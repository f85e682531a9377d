/*
 * Shows a full-screen picker for the favourite F1 driver: a "No favourite" tile, then one row per
 * team with a colour stripe, the team name and its driver tiles. The grid is grouped and ordered
 * by the F1Grid tables once per grid. The selected name is matched back to a Driver with
 * F1Grid.find so the current tile can be marked and focused. Picking calls onPick with the
 * driver's full name or null, and Back calls onBack. One remembered FocusRequester goes on the
 * tile marked current, and an effect asks it for focus after the first composition.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.sports.f1.Driver
import com.taldeno.gameday.sports.f1.F1Grid
import com.taldeno.gameday.sports.f1.F1Team
import com.taldeno.gameday.sports.f1.Feed
import com.taldeno.gameday.sports.f1.FeedKind
import com.taldeno.gameday.sports.f1.PitWall

/** Picks the favourite F1 driver, team by team; null means no favourite. */
@Composable fun F1DriverPicker(
    grid: List<Driver>,
    selected: String?,
    onPick: (String?) -> Unit,
    onBack: () -> Unit,
) {
    // Back leaves through onBack without calling onPick, so the stored favourite stays as it was.
    BackHandler(onBack = onBack)
    // Remembered so one requester survives recomposition. The tile modifiers below attach it only
    // to the tile that counts as current, and the closing effect asks it for focus.
    val requester = remember { FocusRequester() }
    // selected holds a driver's full name, the same value onPick sends back below. A name not
    // found leaves current null, so the "No favourite" tile is focused.
    val current = selected?.let { F1Grid.find(grid, it) }
    // Team by team in the bundled order; drivers or teams the bundled tables don't cover go last.
    val byTeam = remember(grid) {
        // Sorting by bundled driver order before groupBy matters. groupBy keeps first-appearance
        // order, so drivers within each team come out in bundled order. Codes not in DRIVERS_2026
        // get Int.MAX_VALUE and, since the sort is stable, stay in grid order after the known
        // ones.
        grid.sortedBy { driver ->
            F1Grid.DRIVERS_2026.indexOfFirst { it.code == driver.code }.takeIf { it >= 0 } ?: Int.MAX_VALUE
        }.groupBy { it.team }.entries.sortedBy { (team, _) ->
            F1Grid.TEAMS.indexOf(team).takeIf { it >= 0 } ?: Int.MAX_VALUE
        }
    }

    Column(
        Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Favourite F1 driver", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Their onboard comes first on the pit wall, marked ★.", color = Palette.dim, fontSize = 13.sp)
        Spacer(Modifier.height(14.dp))

        // One row per team.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 6.dp, horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Picking this tile passes null, which clears the favourite.
            PickTile(
                focused = current == null,
                modifier = Modifier.width(210.dp).height(56.dp)
                    .then(if (current == null) Modifier.focusRequester(requester) else Modifier),
                onClick = { onPick(null) },
            ) {
                Text("No favourite — plain broadcast order", color = Palette.text, fontSize = 14.sp)
            }

            // A null team (TEAMS.indexOf gives -1, so MAX_VALUE) sorts last. It shows as "Other
            // drivers" with the dim colour stripe.
            byTeam.forEach { (team, drivers) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The stripe colour comes from teamColor called on the group key, which may be
                    // null for drivers without a team.
                    Box(
                        Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp))
                            .background(team.teamColor()),
                    )
                    Spacer(Modifier.width(10.dp))
                    // A fixed 150 dp width makes every team's driver tiles start at the same x
                    // position. Longer names are cut to one line.
                    Text(
                        team?.name ?: "Other drivers",
                        Modifier.width(150.dp),
                        color = Palette.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // A tile is marked and given the requester when it equals current by ==, so
                    // matching follows Driver's equals, not the name string.
                    Row(
                        Modifier.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A team's drivers sit in one row that does not scroll sideways. A team
                        // with many drivers is laid out only as wide as the row allows.
                        drivers.forEach { driver ->
                            PickTile(
                                focused = current == driver,
                                modifier = Modifier.width(200.dp).height(56.dp)
                                    .then(if (current == driver) Modifier.focusRequester(requester) else Modifier),
                                onClick = { onPick(driver.full) },
                            ) {
                                Row(
                                    Modifier.padding(horizontal = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The code takes the team's colour, matching the stripe on the
                                    // left.
                                    Text(
                                        driver.code,
                                        color = driver.team.teamColor(),
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    // The full name is the same string that onPick sends, and it
                                    // ends in an ellipsis when it overflows the 200 dp tile.
                                    Text(
                                        driver.full,
                                        color = Palette.text,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Leaves 12 dp below the last team row inside the scrolling column.
            Spacer(Modifier.height(12.dp))
        }
    }

    // This runs once, after the first composition, so the tile holding the requester exists by
    // then. With no favourite, the "No favourite" tile holds it.
    LaunchedEffect(Unit) { requester.requestSoon() }
}
