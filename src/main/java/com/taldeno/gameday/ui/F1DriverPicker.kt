/*
 * Renders a full-screen, vertically scrolling picker for choosing one favourite F1 driver, or
 * none. The grid is put into reference driver order, grouped by team, and the groups are put into
 * reference team order; this runs only when `grid` changes. Each group becomes a row with a colour
 * bar, the team name and that team's driver tiles. A click reports the driver's full name, or
 * null, through `onPick`. Tiles matching the current selection carry a focus requester, which is
 * asked for focus after the first composition, and back presses go to `onBack`.
 */
package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.tv.material3.Text

import com.taldeno.gameday.sports.f1.Driver
import com.taldeno.gameday.sports.f1.F1Grid
import com.taldeno.gameday.sports.f1.F1Team

/** Full-screen F1 driver picker: team label on the LEFT, its drivers
 *  beside it. Team colour bar + driver code in the team colour so the
 *  pairings read at a glance. grid = the drivers to choose from;
 *  onPick receives the chosen driver's full name, or null for none. */
@Composable
fun F1DriverPicker(
    grid: List<Driver>,
    selected: String?,
    onPick: (String?) -> Unit,
    onBack: () -> Unit,
) {
    // While this composable is in composition, the system back press calls `onBack` instead of the
    // default back handling.
    BackHandler(onBack = onBack)
    val firstFocus = remember { FocusRequester() }
    // A non-null `selected` that `F1Grid.find` cannot match leaves `selDriver` null. The "No
    // favourite" tile is then shown as selected and takes the initial focus.
    val selDriver = selected?.let { F1Grid.find(grid, it) }
    val groups = remember(grid) {
        // This is a list of codes searched with `indexOf`, so a driver's rank is its position in
        // this reference list.
        val order = F1Grid.DRIVERS_2026.map { it.code }
        // `indexOf` gives -1 for a code not in the list, and that is mapped to `Int.MAX_VALUE` so
        // unknown drivers sort last. The sort is stable, so they keep their grid order. For
        // example, with order [VER, NOR] and grid [XYZ, NOR, VER], the keys are MAX, 1, 0, giving
        // VER, NOR, XYZ. `groupBy` keeps keys in first-seen order before the team sort.
        grid.sortedBy { order.indexOf(it.code).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            .groupBy { it.team }
            .entries
            .sortedBy { F1Grid.TEAMS.indexOf(it.key).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    // The outer column holds a fixed title block, and only the inner column below it scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Favourite F1 driver", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Their onboard comes first on the pit wall, marked ★.", color = Palette.dim, fontSize = 13.sp)
        Spacer(Modifier.height(14.dp))

        // Tiles are not lazily composed here, so the whole grid is built at once inside the
        // scroll.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // No favourite.
            PickTile(
                selected = selDriver == null,
                modifier = Modifier.width(210.dp).height(56.dp)
                    .then(if (selDriver == null) Modifier.focusRequester(firstFocus) else Modifier),
                onClick = { onPick(null) },
            ) { Text("No favourite driver", color = Palette.dim, fontSize = 16.sp) }

            for (group in groups) {
                val team = group.key
                val drivers = group.value
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Team identity column on the LEFT — constant width so it lines up across rows.
                    Box(Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(team.teamColor()))
                    Spacer(Modifier.width(10.dp))
                    // A team missing from `F1Grid.TEAMS` sorts last, and a null team is labelled
                    // "Other drivers". The fixed 150dp width starts every driver row at the same x
                    // position.
                    Text(
                        team?.name ?: "Other drivers",
                        color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(150.dp),
                        maxLines = 1,
                    )
                    // The drivers beside their team name.
                    Row(
                        Modifier.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (d in drivers) {
                            // The tile is marked selected by comparing the Driver with `==`
                            // against the looked-up driver, not by name.
                            val isSel = selDriver == d
                            // Each tile is a fixed 200dp wide, so a team row grows wider with each
                            // driver it holds.
                            PickTile(
                                selected = isSel,
                                modifier = Modifier.width(200.dp).height(56.dp)
                                    .then(if (isSel) Modifier.focusRequester(firstFocus) else Modifier),
                                onClick = { onPick(d.full) },
                            ) {
                                Row(
                                    Modifier.padding(horizontal = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                ) {
                                    // The code is drawn in the same team colour as the bar, which
                                    // ties the driver to its team.
                                    Text(
                                        d.code,
                                        color = d.team.teamColor(),
                                        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    // Full names are cut with an ellipsis on one line so they
                                    // never push the tile past its fixed size.
                                    Text(d.full, color = Palette.text, fontSize = 13.sp,
                                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
    // Keyed on Unit, this effect runs once per entry into composition, after the `focusRequester`
    // modifiers have been attached. Requesting focus during composition itself would come before
    // any node is bound to `firstFocus`.
    LaunchedEffect(Unit) { requestSoon(firstFocus) }
}
