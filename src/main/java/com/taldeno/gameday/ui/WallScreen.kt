/*
 * Builds the Compose for TV wall screen: a backdrop chosen by wall kind, a header showing whether
 * the game is live or when it starts, and a vertically scrolling list of sections whose tiles are
 * drawn either as grids of game or court cards or as titled horizontal rows. WallScreen owns the
 * shared state: a focus requester, the key of the focused tile and a ticking clock. It hands that
 * state to the tiles through one TileHost, so tiles report focus back and all read the same time.
 * FeedTile, CourtTile and GameTile all go through TileSurface, which sends OK to onPlay and long
 * press to onPin, and attaches the focus requester to the tile on the start channel. FeedStrip is
 * a separate horizontal strip over the same wall's tiles that scrolls to keep a selected index in
 * view.
 */
package com.taldeno.gameday.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.R
import com.taldeno.gameday.walls.WallKind
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallTile
import java.time.Instant
import kotlinx.coroutines.delay
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import com.taldeno.gameday.match.GameState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.taldeno.gameday.walls.WallRow
import androidx.compose.foundation.layout.fillMaxHeight
import com.taldeno.gameday.sports.tennis.CourtFace
import androidx.compose.ui.text.TextStyle
import com.taldeno.gameday.hopper.Heat
import com.taldeno.gameday.walls.GameFace
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.ui.draw.alpha
import com.taldeno.gameday.walls.Pulse
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.walls.TileFace
import com.taldeno.gameday.walls.WallSection
import kotlin.collections.chunked

private const val GRID_COLUMNS = 3

private const val BACKGROUND_FADE_MS = 250


// Maps each wall kind to its background drawable.
fun backgroundOf(kind: WallKind): Int = when (kind) {
    // The when has no else branch, so every WallKind must have a drawable here or the expression
    // does not compile.
    WallKind.MATCHDAY -> R.drawable.wall_football
    WallKind.SUNDAY -> R.drawable.wall_nfl
    WallKind.PIT -> R.drawable.wall_f1
    WallKind.COURT -> R.drawable.wall_tennis
    WallKind.GOLF -> R.drawable.wall_golf
}

/**
 * Shows the wall screen: the background, the header, the scrolling
 * sections and the hint, and runs the effects that keep the focus and the
 * pulse clock up to date.
 */
@Composable
fun WallScreen(
    gv: GameView,
    wall: Wall,
    tileId: Long?,
    onPlay: (WallTile) -> Unit,
    onPin: (WallTile) -> Unit,
    onBack: () -> Unit,
) {
    // While this screen is composed, the system back press goes to onBack.
    BackHandler(onBack = onBack)

    val requester = remember { FocusRequester() }
    // Resolves the start channel from the tile named by tileId, if given and found on the wall,
    // and otherwise from the wall's start tile. It is null when neither resolves, and then no tile
    // receives the focus requester.
    val channelId = (tileId?.let { wall.tileOf(it)?.channel } ?: wall.startTile?.channel)?.id
    // Read once for the screen's game view and passed to court tiles through the host; game tiles
    // look up their own setting from their own view.
    val hideScore = LocalHideScore.current(gv)
    // The key of the tile that holds focus.
    val focusedKey = remember { mutableStateOf<String?>(null) }

    // A ticking clock that drives the score pulse, and stops once the
    // last pulse window ends.
    val now = remember { mutableStateOf(Instant.now()) }
    // Takes the latest pulse end still after now, or null when none is in the future. For example,
    // pulses ending 5 s and 20 s ahead give the 20 s one, and once both have passed the value
    // becomes null.
    val pulseEnds = wall.all.mapNotNull { it.pulse?.until }.filter { it.isAfter(now.value) }.maxOrNull()
    // Keyed on pulseEnds, so the effect is not restarted on each tick while the same end lies
    // ahead. When it turns null, the effect restarts and the loop exits at once, which stops the
    // clock.
    LaunchedEffect(pulseEnds) {
        while (pulseEnds != null && Instant.now().isBefore(pulseEnds)) {
            // Each one-second write to now recomposes the tiles, which get the new time through
            // the host.
            delay(1000)
            now.value = Instant.now()
        }
    }

    // Children of the Box stack in order, so the backdrop is drawn first and the header, sections
    // and hint sit on top of it.
    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        WallBackground(wall.kind)

        Column(
            Modifier.fillMaxSize().padding(start = 48.dp, top = 32.dp, end = 48.dp, bottom = 20.dp),
        ) {
            WallHeader(gv, wall)
            Spacer(Modifier.height(18.dp))

            // Fill the remaining height, and scroll when the sections
            // outgrow it.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The host is rebuilt on each recomposition and carries the current now, so every
                // tick reaches all tiles. Its onFocused writes the focused key that the
                // wall-change effect below reads.
                val host = TileHost(
                    start = channelId,
                    target = requester,
                    hidden = hideScore,
                    now = now.value,
                    onPlay = onPlay,
                    onPin = onPin,
                    onFocused = { focusedKey.value = it },
                )
                // Sections are drawn in wall order inside the scrolling column, spaced 14.dp
                // apart.
                wall.sections.forEach { WallSectionView(it, host) }
                Spacer(Modifier.height(4.dp))
            }
            Spacer(Modifier.height(8.dp))
            // The hint stays pinned below the scrolling area because that area takes the weighted
            // height.
            Text(wall.hint, color = Palette.dim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    // Keyed on Unit, so it runs once when the screen is first composed; this is what asks for the
    // initial focus.
    LaunchedEffect(Unit) { requestSoon(requester) }
    // Re-claim focus only when the focused tile is no longer on the wall.
    LaunchedEffect(wall) {
        val held = focusedKey.value
        // On first composition held is still null, so this returns and the initial request above
        // stands. When a new wall still contains the focused key, focus is left where it is.
        if (held == null || wall.all.any { it.key == held }) return@LaunchedEffect
        requestSoon(requester)
    }
}

/** Full-bleed backdrop that fades in. */
@Composable
private fun WallBackground(kind: WallKind) {
    val art = ImageBitmap.imageResource(backgroundOf(kind))
    val reduced = animationsOff()
    // Remembered per kind, so a new wall kind creates a fresh Animatable starting at 0. With
    // animations off it starts at 1, so the fade below has nothing to move.
    val alpha = remember(kind) { Animatable(if (reduced) 1f else 0f) }
    // Keyed on the Animatable instance, so the 250 ms fade restarts exactly when the kind changes.
    LaunchedEffect(alpha) {
        alpha.animateTo(1f, tween(250))
    }
    Image(
        bitmap = art,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alpha = alpha.value,
    )
}

@Composable
private fun WallHeader(view: GameView, wall: Wall) {
    val game = view.game
    // The title column takes the weighted width, which pushes the pill column to the right edge.
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(wall.kind.kicker.uppercase(), color = Palette.dim, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.8.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                wall.title, color = Palette.text, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (wall.subtitle.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    wall.subtitle, color = Palette.paper72, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the LIVE state shows the live pill; every other state shows the local start
            // time instead.
            if (game.state == GameState.LIVE) {
                NoticePill(NoticeKind.Success, "LIVE")
            } else {
                NoticePill(NoticeKind.System, "Starts ${localStart(game.start)}")
            }
            // The nudge pill appears only when the wall has a nudge, as a second pill under the
            // state pill.
            wall.nudge?.let { NoticePill(NoticeKind.Success, it, secondary = "OK to watch") }
        }
    }
}

@Composable
private fun TileRow(row: WallRow, host: TileHost) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Untitled rows skip the accent bar and label, so their tiles start at the left edge.
        if (row.title != null) {
            Box(
                Modifier
                    .width(4.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(row.accent?.let { Color(it) } ?: Palette.dim)
            )
            Spacer(Modifier.width(10.dp))
            // The fixed 150.dp label width makes the tile strips of all titled rows start at the
            // same x.
            Text(
                row.title,
                modifier = Modifier.width(150.dp),
                color = Palette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (tile in row.tiles) {
                // Keying by tile.key keeps each tile's composition and focus state with the same
                // tile when the row's list changes order.
                key(tile.key) {
                    // Code tiles are narrower than the others.
                    FeedTile(tile, host, if (tile.code) 128.dp else 210.dp)
                }
            }
        }
    }
}


// --- Click/focus plumbing (shared by both tile sizes) -------------------

@Composable
private fun TileSurface(
    tile: WallTile,
    host: TileHost,
    modifier: Modifier,
    cornerRadius: Dp,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // The long-press action is null when the tile has no pin, so such tiles offer no long press.
    val longClick = tile.pin?.let { { host.onPin(tile) } }

    Surface(
        onClick = { host.onPlay(tile) },
        onLongClick = longClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card.copy(alpha = 0.82f),
            contentColor = Palette.text,
            focusedContainerColor = Palette.cardFocused.copy(alpha = 0.94f),
            focusedContentColor = Palette.text,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(3.dp, Palette.focusRing),
                shape = shape,
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        modifier = modifier
            .then(if (host.start?.let { it == tile.channel.id } == true) Modifier.focusRequester(host.target) else Modifier)
            .onFocusChanged {
                // Reports the key upward each time this tile gains focus; WallScreen stores it as
                // the focused key.
                if (it.isFocused) host.onFocused(tile.key)
            },
    ) { content() }
}


/**
 * Looks up a code in a fixed table after lowercasing it, so "NYC" and "nyc" match the same entry;
 * aliases point to the same pair. Any code not in the table returns the fallback pair.
 */
private fun latLonFor(code: String): Pair<Double, Double> {
    // Unknown codes fall back to 39N -98W.
    val table = mapOf(
        "newyork" to (40.7128 to -74.0060), "nyc" to (40.7128 to -74.0060),
        "los_angeles" to (34.0522 to -118.2437), "la" to (34.0522 to -118.2437),
        "chicago" to (41.8781 to -87.6298), "miami" to (25.7617 to -80.1918),
        "seattle" to (47.6062 to -122.3321), "sanfrancisco" to (37.7749 to -122.4194),
        "denver" to (39.7392 to -104.9903), "fargo" to (46.8772 to -96.7898),
        "saltlakecity" to (40.7608 to -111.8910), "slc" to (40.7608 to -111.8910),
        "pbrockhill" to (40.18 to -75.37),
    )
    return table[code.lowercase()] ?: (39.0 to -98.0)
}

@Composable
private fun FeedTile(tile: WallTile, host: TileHost, tileWidth: Dp) =
    TileSurface(tile, host, Modifier.width(tileWidth).height(64.dp), 10.dp) {
        // Draws the face at the large text size.
        FeedFace(tile, true)
    }

// Draws one wall tile: optional accent bar, title (with favourite star for code tiles) and detail line.
@Composable
internal fun FeedFace(tile: WallTile, large: Boolean) {
    val accentColor = tile.accent?.let { Color(it) } ?: Palette.dim
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        // The accent bar is drawn only when the tile has an accent, while the code title below
        // still uses the fallback colour when it has none.
        if (tile.accent != null) Box(Modifier.width(4.dp).fillMaxHeight().background(accentColor))
        Column(
            Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Code tiles show the title in the accent colour at a bigger size, with a star before
            // it for favourites. Other tiles show a plain title that ellipsizes.
            if (tile.code) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (tile.favourite) Text("★", fontSize = if (large) 16.sp else 12.sp, color = Palette.accent, modifier = Modifier.padding(end = 4.dp))
                    Text(tile.title, fontWeight = FontWeight.ExtraBold, color = accentColor,
                        fontSize = if (large) 24.sp else 18.sp, maxLines = 1)
                }
            } else {
                Text(tile.title, fontWeight = FontWeight.SemiBold, color = Palette.text,
                    fontSize = if (large) 16.sp else 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(tile.detail, color = Palette.dim, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

// Draws one court tile: its title, badge, score lines and detail text, inside the tile surface.
@Composable
private fun CourtTile(tile: WallTile, host: TileHost, modifier: Modifier) {
    // The court face is built from the tile's match and status and from the screen-wide hide-score
    // flag held by the host.
    val court = CourtFace.of(tile.match, tile.status, host.hidden)
    TileSurface(tile, host, modifier.height(104.dp), 12.dp) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = tile.title,
                    color = Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier.weight(1f),
                )
                // The title takes all the width the badge leaves, keeping the badge at the right
                // edge; a long title ellipsizes before the badge.
                court.badge?.let {
                    // An urgent court face draws its badge in the red-zone style; otherwise the
                    // badge is plain.
                    Badge(it, Modifier.padding(start = 8.dp), if (court.urgent) BadgeStyle.RedZone else BadgeStyle.Plain)
                }
            }
            Spacer(Modifier.height(6.dp))
            court.lines.forEach { line -> CourtLine(line) }
            // The weighted spacer pushes the detail text to the bottom of the fixed 104.dp tile,
            // whatever the number of score lines.
            Spacer(Modifier.weight(1f))
            Text(
                text = tile.detail,
                color = Palette.dim,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * A fixed height for the top row, so the team lines start at the same y whether the row holds a
 * clock badge, a start time or a goal pulse.
 */
private val GAME_TOP = 22.dp

// Lays out one game tile: a clock or start label, a goal pulse or badge,
// the game lines and the detail text.
@Composable
private fun GameTile(wallTile: WallTile, host: TileHost, modifier: Modifier) {
    // A tile without a game view draws nothing.
    val view = wallTile.view ?: return
    // Hide-score is looked up per game view here, not taken from the host.
    val hide = LocalHideScore.current(view)
    val face = GameFace.of(view.game, hide, wallTile.pulse, host.now)
    // Any state other than PRE counts as started for the score placeholder below.
    val live = view.game.state != GameState.PRE
    TileSurface(wallTile, host, modifier.height(104.dp), 12.dp) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(Modifier.height(GAME_TOP), verticalAlignment = Alignment.CenterVertically) {
                // A clock from the face is shown as a live badge; without one, the game's local
                // start time is shown in tabular digits.
                if (face.clock != null) {
                    Badge(face.clock, style = BadgeStyle.Live)
                } else {
                    Text(
                        localStart(view.game.start),
                        color = Palette.paper72,
                        fontSize = 12.sp,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
                Spacer(Modifier.weight(1f))
                val goal = face.goal
                // Only the first badge of the face is ever shown.
                val badge = face.badges.firstOrNull()
                // A goal pulse takes precedence over the badge, so the badge is hidden while the
                // goal pulse is showing.
                if (goal != null) {
                    GoalPulse(goal)
                } else if (badge != null) {
                    Badge(
                        badge.label,
                        Modifier.padding(start = 8.dp),
                        if (badge.heat == Heat.RED_ZONE) BadgeStyle.RedZone else BadgeStyle.Plain,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // When scores are hidden for a started game, a missing score shows an en dash;
            // otherwise it shows an empty string.
            face.lines.forEach { GameLine(it, if (live && hide) "\u2013" else "") }
            Spacer(Modifier.weight(1f))
            Text(
                wallTile.detail,
                color = Palette.dim,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// One team's line in a game: badge, name, possession dot and score (or the placeholder).
@Composable
private fun GameLine(line: GameFace.Line, placeholder: String) {
    // A fixed 21.dp height keeps both team lines the same size inside the tile.
    Row(Modifier.height(21.dp), verticalAlignment = Alignment.CenterVertically) {
        TeamBadge(line.team, size = 17.dp)
        Spacer(Modifier.width(8.dp))
        Text(
            line.name, Modifier.weight(1f),
            color = Palette.text,
            fontSize = 13.sp,
            fontWeight = if (line.scored) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // A small live-coloured dot before the score marks the team with the ball.
        if (line.ball) {
            Box(Modifier.padding(end = 8.dp).size(6.dp).clip(CircleShape).background(Palette.live))
        }
        // A score from the face always wins over the placeholder. Scoring teams get extra-bold
        // digits, and tabular figures keep the digits from shifting width.
        Text(
            text = line.score ?: placeholder,
            color = Palette.text,
            fontSize = 15.sp,
            style = TextStyle(
                fontWeight = if (line.scored) FontWeight.ExtraBold else FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/** Team-coloured mark pulsing beside a "Goal" label; steady when animations are off. */
@Composable
private fun GoalPulse(pulse: Pulse) {
    val off = animationsOff()
    // With animations on, alpha goes from 1 to 0.45 over 700 ms and back, repeating. With them
    // off, alpha is null and the mark is drawn fully opaque.
    val alpha = if (off) null
    else rememberInfiniteTransition(label = "goal").animateFloat(
        initialValue = 1f, targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "goalAlpha",
    ).value
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Palette.paper10).padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark is filled with the scoring team's colour, and only the mark fades, not the
        // label.
        NoticeMark(
            NoticeKind.Score(teamFill(pulse.team)),
            Modifier.alpha(alpha ?: 1f), dim = 8.dp,
        )
        Spacer(Modifier.width(6.dp))
        Text("Goal", color = Palette.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// Draws one court line as a row: a serving dot, the player name with its country,
// and the per-set game scores.

@Composable
private fun CourtLine(line: CourtFace.Line) {
    Row(
        modifier = Modifier.height(19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // serve dot — a fixed gutter so both lines stay aligned
        Box(Modifier.width(11.dp), contentAlignment = Alignment.CenterStart) {
            if (line.serving) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Palette.live))
            }
        }
        // The country is appended after two spaces in a smaller, dimmer style inside the same
        // text, so a long name ellipsizes the whole string together.
        val name = buildAnnotatedString {
            append(line.name)
            if (line.country.isNotEmpty()) {
                withStyle(SpanStyle(color = Palette.dim, fontSize = 10.sp, letterSpacing = 0.4.sp)) {
                    append("  " + line.country)
                }
            }
        }
        Text(
            name, Modifier.weight(1f), color = Palette.text, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A set's digits use full text colour when the set is won or current, and the dimmer
            // colour otherwise. Each digit sits in a 12.dp cell so the columns line up across both
            // lines.
            line.sets.forEach { s ->
                val c = if (s.won || s.current) Palette.text else Palette.paper45
                val cell = Modifier.width(12.dp)
                Text(
                    s.games.toString(),
                    if (s.current) cell.drawBehind {
                        // The line sits 0.5.dp above the cell's bottom edge and is 1.5.dp thick.
                        val y = size.height - 0.5.dp.toPx()
                        drawLine(Palette.paper45, Offset(0f, y), Offset(size.width, y),
                            strokeWidth = 1.5.dp.toPx())
                    } else cell,
                    color = c, fontSize = 13.sp, textAlign = TextAlign.Center,
                    style = TextStyle(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

@Composable
fun FeedStrip(
    wall: Wall,
    selectedIndex: Int,
    tile: WallTile?,
    modifier: Modifier,
    gameFor: (String) -> Game? = { null },
) {
    // This list state drives the LazyRow. On each change of selectedIndex it scrolls so that up to
    // three tiles precede the selection, for example index 5 scrolls to item 2 and index 1 scrolls
    // to item 0.
    val listState = rememberLazyListState()
    // Keep the selected tile in view with up to three tiles before it.
    LaunchedEffect(selectedIndex) { listState.animateScrollToItem((selectedIndex - 3).coerceAtLeast(0)) }
    Column(modifier.fillMaxWidth().padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The key legend sits centred above the strip.
        Text(
            "← → choose  ·  OK switch  ·  Back close",
            fontSize = 12.sp,
            color = Palette.text,
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.panel)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
        Spacer(Modifier.height(8.dp))
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxWidth().background(Palette.panel).padding(vertical = 10.dp),
            contentPadding = PaddingValues(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The strip lists every tile of the wall, keyed by tile key so the scroll position
            // follows the same tiles when the list changes.
            val tiles = wall.all
            itemsIndexed(tiles, key = { _, t -> t.key }) { index, _ ->
                FeedStripItem(this, index, tiles, selectedIndex, wall, tile, gameFor)
            }
        }
    }
}

/**
 * Joins the match's sides with " · ", so sides A and B give "A · B". If the match is null or has
 * no sides, it returns the status, and if the status is also null it returns "Live".
 */
internal fun courtLine(t: WallTile): String =
    t.match?.sides?.takeIf { it.isNotEmpty() }?.joinToString(" · ") { it.name }
        ?: t.status
        ?: "Live"

/** Draws one wall section: its title, its tiles as a three-column grid or as rows, and its notes. */
@Composable
private fun WallSectionView(section: WallSection, host: TileHost) {
    Column {
        Text(
            text = section.title,
            fontSize = 12.sp,
            color = Palette.dim,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        // Grid sections lay out their tiles in rows of three. Other sections draw their titled
        // rows instead.
        if (section.grid) {
            Column(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Seven tiles, for example, give chunks of 3, 3 and 1, and the last chunk gets two
                // spacers.
                section.tiles.chunked(3).forEach { chunk ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        chunk.forEach { tile ->
                            key(tile.key) {
                                // Tiles with the GAME face become game tiles, and every other face
                                // falls through to the court tile. Each one takes an equal
                                // weighted share of the row.
                                if (tile.face == TileFace.GAME) GameTile(tile, host, Modifier.weight(1f))
                                else CourtTile(tile, host, Modifier.weight(1f))
                            }
                        }
                        // Fill the short last row with empty slots so tiles keep equal widths.
                        repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else {
            // Each row is drawn by TileRow with its own horizontal scroll.
            section.rows.forEach { TileRow(it, host) }
        }
        // Notes follow the tiles in both layouts, one ellipsized line each.
        section.notes.forEach { note ->
            Text(
                text = note,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                fontSize = 12.sp,
                color = Palette.dim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
