package com.taldeno.gameday.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodKind

/** Fixed height of the hero banner. */
private val HERO_HEIGHT = 236.dp

/*
 * Hero banner for the featured title: a placeholder while nothing is picked,
 * otherwise the backdrop or poster, the title, its meta line, the
 * description and the play and more-info buttons.
 */
@Composable
private fun Hero(
    pick: HeroPick?,
    model: VodModel,
    subsLabel: String?,
    maybeLabel: String?,
    playModifier: Modifier,
    infoModifier: Modifier,
    list: List<WatchEntry>,
    onPlay: (HeroPick) -> Unit,
    onMoreInfo: (HeroPick) -> Unit,
) {
    // Height is fixed, so every child below must fit in HERO_HEIGHT; extra rows have to take lines
    // from the overview.
    Box(Modifier.fillMaxWidth().height(HERO_HEIGHT), contentAlignment = Alignment.TopStart) {
        // With no pick, grey bars stand in for the title, meta line and overview at roughly their
        // sizes, so the banner keeps its shape while loading.
        if (pick == null) {
            Column(
                Modifier.padding(start = 40.dp, top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(Modifier.size(360.dp, 34.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card))
                Box(Modifier.size(220.dp, 18.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card))
                Box(Modifier.size(520.dp, 40.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card))
            }
        }
        else {
            val item = pick.item
            val t = pick.title
            // Cached details are only looked up for movies; other kinds fall back to the
            // title and item fields alone.
            val detailsMovie = if (item.kind == VodKind.MOVIE) model.cachedMovie(item.id) else null
            // Lookup order is title first, then item, then cached movie details; the first
            // non-null value wins.
            val backdrop = t?.backdrop ?: item.backdrop ?: detailsMovie?.backdrop
            // Title prefers the name from t merged with item, falling back to the item's own title
            // when t is null.
            val title = (t?.copyOf(item)?.name) ?: item.title
            // A blank cached plot counts as absent, so the overview shows empty rather than
            // whitespace.
            val plot = t?.plot ?: item.plot ?: detailsMovie?.plot?.takeIf { it.isNotBlank() }
            val year = t?.year ?: item.year
            val rating = t?.rating ?: item.rating ?: detailsMovie?.rating
            val genre = t?.genre ?: item.genre ?: detailsMovie?.genre
            val meta = BrowseHero.meta(year, rating, genre)
            // Backdrop fills the banner's right 70%, faded so it never competes with the text.
            if (backdrop != null) {
                Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.7f).fillMaxHeight()) {
                    AsyncImage(
                        model = backdrop, contentDescription = null,
                        modifier = Modifier.fillMaxSize().alpha(0.55f),
                        contentScale = ContentScale.Crop,
                    )
                    // Horizontal fade from the background colour to transparent blends the image's
                    // left edge into the text side.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.horizontalGradient(
                                listOf(Palette.bg, Palette.bg.copy(alpha = 0.5f), androidx.compose.ui.graphics.Color.Transparent),
                            ),
                        ),
                    )
                    // Vertical fade darkens only the bottom third, merging the image into the rows
                    // below.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.verticalGradient(
                                listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.Transparent, Palette.bg),
                            ),
                        ),
                    )
                }
            }
            else {
                // No backdrop: show the poster instead of an empty band.
                val poster = (t?.poster ?: item.poster)
                // The poster may be null here; AsyncImage then draws nothing, leaving the band
                // empty.
                AsyncImage(
                    model = poster, contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 56.dp)
                        .size(width = 150.dp, height = 225.dp).clip(RoundedCornerShape(10.dp)).alpha(0.9f),
                    contentScale = ContentScale.Crop,
                )
            }
            // Text block down the left, top-anchored.
            Column(
                Modifier.padding(start = 40.dp, top = 12.dp).widthIn(max = 620.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A single ellipsised line keeps long titles from pushing the other rows past the
                // fixed height.
                Text(
                    title, color = Palette.text, fontSize = 30.sp, fontWeight = FontWeight.Black,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // One line: meta and the subtitles badge share it.
                if (meta.isNotEmpty() || subsLabel != null) {
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (meta.isNotEmpty()) {
                            Text(
                                meta, color = Palette.dim, fontSize = 15.sp,
                                maxLines = 1,
                            )
                        }
                        // Spacer sits only before the badge, so without meta the badge starts
                        // flush left with a small leading gap.
                        if (subsLabel != null) {
                            Spacer(Modifier.width(12.dp))
                            LangToken(subsLabel, TokenKind.YES, fontSize = 13.sp)
                        }
                    }
                }
                // Without a confirmed subtitles label, a "likely" hint is shown instead;
                // opening the title checks for real.
                if (maybeLabel != null && subsLabel == null) {
                    // This row costs one overview line, which is why plotLines drops to 1 in the
                    // same condition.
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        LangToken(maybeLabel, TokenKind.MAYBE, fontSize = 13.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Likely: its release usually carries English subtitles. Opening it checks.",
                            color = Palette.paper72, fontSize = 14.sp, maxLines = 1,
                        )
                    }
                }
                // Overview with a fixed line count so the hero never grows: one line when the
                // "likely" row is shown, otherwise two.
                val plotLines = if (maybeLabel != null && subsLabel == null) 1 else 2
                // minLines equal to maxLines reserves the space even for a short or missing plot,
                // keeping the buttons at the same height across picks.
                Text(
                    plot.orEmpty(), color = Palette.text, fontSize = 15.sp,
                    maxLines = plotLines, minLines = plotLines,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Resume only once playback passed one minute (60,000 ms) and the entry is
                    // neither finished nor queued as up next; anything else restarts with Play.
                    // Keyed on item and list so a changed watch list recomputes it.
                    val resume = remember(item, list) { playEntry(model, pick).let { it.positionMs > 60_000 && !it.finished && !it.upNext } }
                    ActionButton(
                        if (resume) "Resume" else "Play",
                        primary = true,
                        modifier = playModifier,
                        icon = Mark.PLAY, onClick = remember(pick, onPlay) { { onPlay(pick) } },
                    )
                    ActionButton(
                        "More info",
                        primary = false,
                        modifier = infoModifier,
                        onClick = remember(pick, onMoreInfo) { { onMoreInfo(pick) } },
                    )
                }
            }
        }
    }
}
