package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldeno.gameday.home.HowTo
import com.taldeno.gameday.ui.HowToGuides.Scene
import com.taldeno.gameday.walls.WallKind

// Draws the mock screen shown for one guide scene.
@Composable
private fun SceneContent(scene: Scene) {
    when (scene) {
        // A player running full screen with the bar visible
        Scene.PAUSED, Scene.SEEK, Scene.LIVE -> Box(Modifier.fillMaxSize()) {
            // Overlay strength passed to Picture. Only the paused scene darkens the frame; the
            // other two pass 0f.
            Picture(if (scene == Scene.PAUSED) 0.35f else 0f)
            // Label, padding and dot are all chosen from the same scene, so each scene keeps one
            // consistent pill. Only LIVE gets the dot.
            Pill(
        when (scene) {
            Scene.PAUSED -> "PAUSED"
            Scene.SEEK -> "-0:30"
            else -> "LIVE"
        }, Modifier.padding(8.dp), dot = scene == Scene.LIVE
            )
            Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
            ) {
                // Fraction of the track that is filled. 1f fills the whole bar, so the live scene
                // shows no gap to the live edge, while paused and seek stop short of it.
                val progress = when (scene) {
            Scene.PAUSED -> .82f
            Scene.SEEK -> .70f
            else -> 1f
                }
                Box(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                .background(Palette.paper30)
                ) { Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Palette.text)) }
                Spacer(Modifier.height(5.dp))
                Small(
            when (scene) {
                Scene.PAUSED -> "[pp] carries on from here"
                Scene.SEEK -> "[left] [right] 10 s  ·  [rew] [ff] 1 min"
                else -> "Back to live"
            }, fontSize = 7.sp, color = Palette.paper72
                )
            }
        }
        Scene.HOLD_PP -> Box(Modifier.fillMaxSize()) {
            Picture()
            Pill("LIVE", Modifier.padding(8.dp), dot = true)
            Pill("Your team leads by 3  ·  hold [pp] to hop", Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        Scene.STRIP -> Box(Modifier.fillMaxSize()) {
            Picture()
            Column(Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
                Pill(
            "Channel Hopper   [left] [right] choose · OK watch · Back close",
            Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(4.dp))
                Row(
            Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.smoke).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
                ) {
                    listOf(
                Triple("Tennis", "Live match", "Set 2"),
                Triple("Basketball", "Home 61 · Away 58", "Q3"),
                Triple("Ch 2", "News 24", "The evening news"),
                Triple("Football", "Live game", "2nd half")
                    ).forEachIndexed { i, (top, mid, low) ->
                Column(
                    Modifier.width(80.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (i == 0) Palette.paper08 else Color.Transparent)
                        .border(
                            if (i == 1) 1.5.dp else 0.dp,
                            if (i == 1) Palette.text else Color.Transparent,
                            RoundedCornerShape(4.dp)
                        )
                        .padding(5.dp)
                ) {
                    Small(top, fontSize = 6.sp, color = Palette.dim)
                    Small(mid, fontSize = 7.sp, weight = FontWeight.SemiBold)
                    Small(low, fontSize = 6.sp, color = Palette.dim)
                    if (i == 0) Box(Modifier.padding(top = 2.dp).width(14.dp).height(2.dp).background(Palette.accent))
                }
                    }
                }
            }
        }
        // A game with its options panel
        Scene.MENU, Scene.KICKOFF -> Row(
            Modifier.fillMaxSize().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same mock is reused for both scenes. KICKOFF dims the game so the focus falls on
            // the panel row it highlights.
            MockGame(selected = true, dimmed = scene == Scene.KICKOFF)
            MockPanel(Modifier.width(170.dp)) {
                Small("Home side v Away side", fontSize = 7.sp, color = Palette.dim)
                // Exactly one row is highlighted per scene. KICKOFF and MENU each light a
                // different row, and "Follow" is never highlighted.
                MockRow("Watch from kick-off", highlighted = scene == Scene.KICKOFF)
                MockRow("Follow Home side")
                MockRow("Add to Channel Hopper", highlighted = scene == Scene.MENU)
            }
        }
        // The QR
        Scene.CODE -> Row(
            Modifier.fillMaxSize().padding(22.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MockCode(96.dp)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Small("Phone Buddy", fontSize = 11.sp, weight = FontWeight.Bold)
                Small("Scan with your camera, or go to", fontSize = 8.sp, color = Palette.dim)
                Small("the address under the code", fontSize = 8.sp, color = Palette.dim)
            }
        }
        // Using the paired phone
        Scene.PAIRED, Scene.KEYBOARD -> Row(
            Modifier.fillMaxSize().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes all width left over after the fixed spacer and the 150 dp
            // phone picture.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // PAIRED shows the connection state. KEYBOARD shows a search field with a caret in
                // its place.
                if (scene == Scene.PAIRED) {
            Pill("Phone connected", dot = true)
            Small("Reorder, pin and hop from", fontSize = 8.sp, color = Palette.dim)
            Small("your phone while you watch.", fontSize = 8.sp, color = Palette.dim)
                } else {
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Palette.card)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Small("Search", fontSize = 9.sp, weight = FontWeight.SemiBold)
                    Box(Modifier.padding(start = 3.dp).width(1.5.dp).height(10.dp).background(Palette.accent))
                }
            }
            Small("Type on your phone", fontSize = 8.sp, color = Palette.dim)
                }
            }
            Spacer(Modifier.width(12.dp))
            HowToPicture(HowTo.PHONE, Modifier.width(150.dp).height(110.dp))
        }
        // Looking at a programme panel
        Scene.PEEK, Scene.PEEK_BACK -> Box(Modifier.fillMaxSize()) {
            Picture()
            // PEEK shows the programme panel over the picture. PEEK_BACK drops the panel and shows
            // only the pill, which says the channel never changed.
            if (scene == Scene.PEEK) {
                MockPanel(Modifier.align(Alignment.CenterEnd).padding(10.dp).width(150.dp)) {
                    Small("News 24", fontSize = 7.sp, color = Palette.dim)
                    MockRow("The evening news", highlighted = true)
                    MockRow("Tonight `` Tonight")
                    MockRow("Talkback 5pm")
                }
            } else Pill("Still on Sport 2", Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        Scene.PEEK_SWITCH -> Box(Modifier.fillMaxSize()) {
            // This is the only scene that passes a wall kind. It marks the switch to the other
            // channel, unlike the default picture used by PEEK and PEEK_BACK.
            Picture(kind = WallKind.SUNDAY)
            Pill("News 24  ·  The evening news", Modifier.align(Alignment.TopStart).padding(8.dp))
        }
        // Multiview
        Scene.GRID, Scene.TILE -> Box(Modifier.fillMaxSize()) {
            // TILE shows a one-row strip over the picture, while GRID replaces the picture
            // entirely with the 3×3 wall.
            if (scene == Scene.TILE) {
                Picture()
                Row(
            Modifier.align(Alignment.BottomCenter).padding(8.dp)
                .clip(RoundedCornerShape(6.dp)).background(Palette.smoke).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
                ) {
                    listOf("Centre Court", "Court 1", "Court 2", "Court 3").forEachIndexed { i, name ->
                MockTile(name, selected = i == 1, modifier = Modifier.width(70.dp))
                    }
                }
            } else {
                Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Each row takes weight 1f of the column, so the three rows share the height
                    // equally after the 5 dp gaps.
                    repeat(3) { r ->
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    repeat(3) { c ->
                        val names = listOf(
                    "Centre Court",
                    "Court 1",
                    "Court 2",
                    "Court 3",
                    "Court 4",
                    "Court 5",
                    "Court 6",
                    "Court 7",
                    "Court 8"
                        )
                        // Cell index is row-major over the 3×3 grid: r * 3 + c, so row 1, column 1
                        // is names[4] ("Court 4"), the centre cell, which is the one drawn as
                        // selected. The names list must hold at least nine entries or the last
                        // cells throw an index error.
                        MockTile(names[r * 3 + c], selected = r == 1 && c == 1, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                }
                    }
                }
            }
        }
        // Setting a reminder
        Scene.REMIND -> Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Small("Pit Wall", fontSize = 12.sp, weight = FontWeight.Bold)
            Small("Coming up", fontSize = 8.sp, color = Palette.dim)
            // The first entry pairs with `true`, so its bell is drawn on, and index 0 is also
            // drawn with inverted colours. Moving the `true` flag without changing the index
            // checks would split the highlight from the bell.
            listOf("Sat 24 Oct · 1:30 AM" to true, "Sun 2 Nov · 2:00 AM" to false, "Sun 9 Nov · 3:00 AM" to false).forEachIndexed { i, (time, on) ->
                Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(if (i == 0) Palette.text else Palette.card)
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
                ) {
                    Small(
            time, fontSize = 8.sp,
            color = if (i == 0) Palette.bg else Palette.text, weight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
                    )
                    // The bell colour follows the row background so it stays visible on the
                    // inverted first row.
                    BellMark(on, 9.dp, if (i == 0) Palette.bg else Palette.dim)
                }
            }
        }
        // Seeing your favourites
        Scene.FAVOURITES, Scene.REORDER -> Row(
            Modifier.fillMaxSize().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
        Modifier.width(150.dp), verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Small("Favourites", fontSize = 9.sp, weight = FontWeight.Bold)
                listOf("News 24", "Sport 1", "Movies One", "Kids Planet").forEachIndexed { i, name ->
                    MockRow("${i + 1}   $name", highlighted = i == if (scene == Scene.REORDER) 3 else 2)
                }
            }
            MockPanel(Modifier.width(130.dp)) {
                if (scene == Scene.REORDER) {
            // This count has to agree with the four favourites listed on the left and with the
            // highlighted index 3.
            Small("Number 4 of 4", fontSize = 7.sp, color = Palette.dim)
            MockRow("Move up"); MockRow("Move down"); MockRow("Move to top", highlighted = true)
                } else {
            Small("Movies One", fontSize = 7.sp, color = Palette.dim)
            MockRow("Add to favourites", highlighted = true)
            MockRow("Add to Channel Hopper")
                }
            }
        }
        Scene.NUMBERS -> HowToPicture(HowTo.NUMBERS, Modifier.fillMaxSize().padding(12.dp))

        Scene.SCORES -> Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Small("Settings › Sports", fontSize = 12.sp, weight = FontWeight.Bold)
            MockRow("Your teams", value = "4 teams")
            MockRow("Scores", value = "Hidden for my teams", highlighted = true)
            MockRow("Favourite F1 driver", value = "None")
        }
        Scene.HIDDEN -> Row(
            Modifier.fillMaxSize().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both games are dimmed to show hidden scores. The second one is still marked selected
            // so the focus stays visible.
            MockGame(selected = false, dimmed = true)
            MockGame(selected = true, dimmed = true)
        }
        Scene.SUBS_SETTINGS -> Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Small("Languages on this TV", fontSize = 12.sp, weight = FontWeight.Bold)
            MockRow("Spanish", value = "On this TV")
            MockRow("Thai", value = "Download", highlighted = true)
            MockRow("Vietnamese", value = "Download")
        }
        Scene.SUBS_SHEET -> Box(Modifier.fillMaxSize()) {
            Picture(0.3f)
            // The panel is given no rows, so this scene shows an empty sheet over a lightly
            // darkened picture.
            MockPanel(Modifier.align(Alignment.CenterEnd).padding(10.dp).width(150.dp)) {
            }
        }
        Scene.WATCH_IN -> Column(Modifier.fillMaxSize().padding(12.dp)) {
            Small("Watch in Thai", fontSize = 11.sp, weight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each packed ARGB value becomes the top colour of a gradient that fades to the
                // background. Only the first card is outlined.
                listOf(0xFF8A5A2B, 0xFF2B3F5C, 0xFF3B2450, 0xFF5C2B3A, 0xFF2B5C46).forEachIndexed { i, hex ->
                    Box(
            Modifier.width(54.dp).height(80.dp).clip(RoundedCornerShape(4.dp))
                .background(Brush.verticalGradient(listOf(Color(hex), Palette.bg)))
                .border(if (i == 0) 1.5.dp else 0.dp, if (i == 0) Palette.text else Color.Transparent, RoundedCornerShape(4.dp))
                    ) {
                        Box(Modifier.padding(4.dp).clip(RoundedCornerShape(50)).background(Palette.smoke).padding(3.dp)) {
                            MarkIcon(Mark.CHECK, size = 6.dp, color = Palette.accent)
                        }
                    }
                }
            }
        }
    }
}
