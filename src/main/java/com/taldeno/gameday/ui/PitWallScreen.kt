/*
 * Draws a TV screen listing every feed of a game's pit wall, plus a strip of the same feeds for
 * the player overlay. PitWallScreen picks a starting channel id, and each WallTile whose feed
 * carries that id attaches the shared FocusRequester; a LaunchedEffect then hands the requester to
 * requestSoon once. FeedFace draws the inside of both wall tiles and strip tiles, switching layout
 * on whether the feed has a driver. FeedStrip takes its selected index and playing id from the
 * caller and scrolls its lazy row to keep the selection in view; its tiles do nothing on click.
 * The teamColor extension turns a team's hex string into an opaque Compose colour.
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

/** Section label a feed belongs to. */
internal fun sectionOf(f: Feed): String = when (f.kind) {
    // Any kind other than BROADCAST or ONBOARD falls to the else branch and is labelled DATA.
    FeedKind.BROADCAST -> "BROADCAST"
    FeedKind.ONBOARD -> "ONBOARDS"
    else -> "DATA"
}

/**
 * Pit Wall: every F1 feed of a game, grouped into sections under the game header.
 * OK on a tile plays that feed.
 */
@Composable fun PitWallScreen(
    game: Game,
    wall: PitWall,
    channelId: Long?,
    onPlay: (Feed) -> Unit,
    onBack: () -> Unit,
) {
    // While this screen is composed, the system back press goes to onBack instead of the default
    // handling.
    BackHandler(onBack = onBack)
    // Open on the feed that brought you here rather than always the first tile.
    val requester = remember { FocusRequester() }
    // The incoming channel is used only if some feed in wall.all carries it; for example,
    // channelId 42 with no matching feed falls back to the first feed's id. An empty wall.all
    // makes first() throw, so the screen needs at least one feed.
    val start = if (channelId != null && wall.all.any { it.channel.id == channelId }) channelId
                else wall.all.first().channel.id

    Column(
        Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 48.dp, vertical = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "PIT WALL", color = Palette.accent, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                )
                Text(
                    "${game.title} · ${game.subtitle}", color = Palette.text,
                    fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
            // The same LIVE test picks the text, the background and the text colour, so the badge
            // is either LIVE on the live colour or "Starts" plus localStart(game.start) on the
            // card colour.
            Text(
                if (game.state == GameState.LIVE) "LIVE" else "Starts ${localStart(game.start)}",
                Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (game.state == GameState.LIVE) Palette.live else Palette.card)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (game.state == GameState.LIVE) Palette.onAccent else Palette.text,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        // This hint only describes controls of the player; nothing on this screen handles them.
        Text(
            "OK plays a feed  ·  in the player, ↓ shows the feeds again and holding Play/Pause flips to the last one",
            color = Palette.dim, fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))

        // The whole page scrolls vertically, while each section and each onboard row scrolls
        // sideways on its own.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Broadcast is always drawn, even when the filter finds no feeds, so its header can
            // show with no tiles; Data and Onboards below are skipped when their lists are empty.
            Section("Broadcast") {
                // Broadcast tiles come from filtering wall.all, whereas the Data and Onboards
                // sections read the separate wall.data and wall.onboards lists.
                wall.all.filter { it.kind == FeedKind.BROADCAST }.forEach {
                    WallTile(it, start, requester, onPlay, width = 210.dp)
                }
            }

            if (wall.data.isNotEmpty()) {
                Section("Data") { wall.data.forEach { WallTile(it, start, requester, onPlay, width = 210.dp) } }
            }

            if (wall.onboards.isNotEmpty()) {
                Text("Onboards", color = Palette.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Each onboard row is a 4dp team colour bar, a title fixed at 150dp and ellipsised
                // so the feed rows start at the same x, then the row's tiles.
                wall.onboards.forEach { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Team colour on the left edge.
                        Box(
                            Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp))
                                .background(row.team.teamColor()),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            row.title,
                            Modifier.width(150.dp),
                            color = Palette.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The row's feeds scroll sideways.
                        Row(
                            Modifier
                                .horizontalScroll(rememberScrollState())
                                .padding(vertical = 4.dp, horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.feeds.forEach {
                                // Driver feeds get narrow 128dp tiles; feeds without a driver keep
                                // the 210dp width used elsewhere.
                                WallTile(it, start, requester, onPlay, width = if (it.driver != null) 128.dp else 210.dp)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition, after the first layout
    // pass has attached the requester to the starting tile.
    LaunchedEffect(Unit) { requestSoon(requester) }
}

/** A titled row of tiles that scrolls sideways. */
@Composable private fun Section(title: String, content: @Composable () -> Unit) {
    // Title, 6dp gap, then the content in a sideways-scrolling row with 10dp spacing, matching the
    // layout of the onboard rows.
    Column {
        Text(title, color = Palette.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 4.dp, horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) { content() }
    }
}

/**
 * Only the tile whose feed's channel id equals channelId gets the focus requester; a focused tile
 * grows to 1.06 scale and gets a 3dp focus ring.
 */
@Composable private fun WallTile(
    feed: Feed,
    channelId: Long,
    requester: FocusRequester,
    onPlay: (Feed) -> Unit,
    width: androidx.compose.ui.unit.Dp,
) {
    // One shape serves both the surface and its focused border, so the ring follows the rounded
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // With no driver the safe call yields a null team and teamColor returns Palette.dim; otherwise
    // a hex string such as "00FF00" parses to 0x00FF00 and the OR with 0xFF000000 sets full alpha.
    // A string that is not hex makes toLong throw.
    val colour = feed.driver?.team.teamColor()
    // The tile of the starting feed takes the initial focus.
    Surface(
        onClick = { onPlay(feed) },
        modifier = Modifier.width(width).height(64.dp)
            .then(if (feed.channel.id == channelId) Modifier.focusRequester(requester) else Modifier),
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card, contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused, focusedContentColor = Palette.text,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(3.dp, Palette.focusRing), shape = shape),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) { FeedFace(feed, colour, large = true) }
}

/** Shared between the wall tiles and the feed strip. */
@Composable private fun FeedFace(feed: Feed, colour: androidx.compose.ui.graphics.Color, large: Boolean) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        // The colour bar and the team-coloured title appear only for driver feeds; other feeds use
        // the plain text colour.
        if (feed.driver != null) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(colour))
        }
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Center) {
            if (feed.driver != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The favourite star is only drawn in the driver layout; a favourite feed
                    // without a driver shows no star.
                    if (feed.favourite) {
                        Text(
                            "★",
                            Modifier.padding(end = 4.dp),
                            color = Palette.accent,
                            fontSize = if (large) 16.sp else 12.sp,
                        )
                    }
                    // The driver title has softWrap off and no ellipsis, so a title wider than the
                    // tile is cut at the edge instead of wrapping.
                    Text(
                        feed.title,
                        color = colour,
                        fontSize = if (large) 24.sp else 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                // Detail text is always 11sp and one ellipsised line, whatever the value of large.
                Text(
                    feed.detail,
                    color = Palette.dim,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // Non-driver titles shrink from 16sp to 13sp in the strip and end in an ellipsis
                // when too long.
                Text(
                    feed.title,
                    color = Palette.text,
                    fontSize = if (large) 16.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    feed.detail,
                    color = Palette.dim,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The team's colour from its hex string, or the dim colour when there is no team. */
fun F1Team?.teamColor(): androidx.compose.ui.graphics.Color =
    this?.let { Color(it.colour.toLong(16) or 0xFF000000) } ?: Palette.dim

/**
 * Feed strip for the player: every wall feed in one row, scrolled so that the feed at
 * [selected] stays in view.
 */
@Composable fun FeedStrip(wall: PitWall, selected: Int, playingId: Long?, modifier: Modifier) {
    val listState = rememberLazyListState()
    // Each change of selected restarts this effect, cancelling any running animation, and scrolls
    // so the item three before the selection comes first: selected 7 scrolls to item 4, selected 1
    // clamps to item 0.
    LaunchedEffect(selected) {
        listState.animateScrollToItem((selected - 3).coerceAtLeast(0))
    }
    Column(
        modifier.fillMaxWidth().padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This hint names keys that this composable does not handle; the caller must move selected
        // and act on OK and Back.
        Text(
            "← → choose  ·  OK switch  ·  Back close",
            Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.panel)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Palette.text,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The 32dp content padding lets the first and last tiles sit inset from the screen edges
        // while the row itself spans full width.
        LazyRow(
            Modifier.fillMaxWidth().background(Palette.panel).padding(vertical = 10.dp),
            state = listState,
            contentPadding = PaddingValues(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are channel ids, so ids must be unique within wall.all, because LazyRow rejects
            // duplicate keys.
            itemsIndexed(wall.all, key = { _, f -> f.channel.id }) { index, feed ->
                val shape = RoundedCornerShape(10.dp)
                // Selection comes from the caller's index, not from focus, so it is shown through
                // the container colour; the playing feed is marked separately by its border.
                val isSelected = index == selected
                val isPlaying = feed.channel.id == playingId
                // The empty onClick and a focused scale of 1.0 mean focus neither acts nor
                // enlarges the tile here.
                Surface(
                    onClick = {},
                    modifier = Modifier.width(if (feed.driver != null) 128.dp else 170.dp).height(64.dp),
                    shape = ClickableSurfaceDefaults.shape(shape = shape),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = if (isSelected) Palette.cardFocused else Palette.card,
                        contentColor = Palette.text,
                        focusedContainerColor = Palette.cardFocused,
                        focusedContentColor = Palette.text,
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
                    border = if (isPlaying) {
                        // Only the playing feed has a resting border, a 2dp accent stroke, swapped
                        // for the 3dp focus ring when focused.
                        ClickableSurfaceDefaults.border(
                            border = Border(BorderStroke(2.dp, Palette.accent), shape = shape),
                            focusedBorder = Border(BorderStroke(3.dp, Palette.focusRing), shape = shape),
                        )
                    } else {
                        // Feeds that are not playing show a border only while focused.
                        ClickableSurfaceDefaults.border(
                            focusedBorder = Border(BorderStroke(3.dp, Palette.focusRing), shape = shape),
                        )
                    },
                ) { FeedFace(feed, feed.driver?.team.teamColor(), large = false) }
            }
        }
    }
}
