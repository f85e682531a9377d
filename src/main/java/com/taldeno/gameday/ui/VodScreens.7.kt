package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.tracks.TrackKey
import com.taldeno.gameday.tracks.TrackPick
import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.SubsTarget
import com.taldeno.gameday.tracks.translate.PageWarm
import com.taldeno.gameday.tracks.translate.TranslateExplainer
import com.taldeno.gameday.tracks.translate.TranslateRules
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.vod.TitleCheck
import com.taldeno.gameday.vod.VersionProbes
import kotlinx.coroutines.delay

/**
 * The film page — a full page, not a sheet. A dimmed backdrop up top, poster
 * beside the title, year/runtime/rating/genre meta, the plot, and the actions:
 * Play / Resume, versions, My List, watched.
 */
@Composable
private fun MovieDetailsScreen(
    item: VodItem,
    model: VodModel,
    onPlay: (VodPlay) -> Unit,
    onRelocated: (VodItem) -> Unit,
    onBack: () -> Unit,
    desk: OwnSubsDesk?,
    link: PhoneHopperLink?,
) {
    val ui by model.state.collectAsState()
    // Keyed by item.id so a new title starts empty, showing the loading state rather than the
    // previous title's details.
    var movie by remember(item.id) { mutableStateOf<MovieDetails?>(null) }
    var failed by remember(item.id) { mutableStateOf(false) }
    // Not keyed by item.id, so it survives a switch to the relocated copy; if that copy also
    // fails, no second relocation is tried and the page cannot bounce between copies.
    var relocated by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    LaunchedEffect(item.id) {
        movie = model.movie(item.id)
        failed = movie == null
        // Details failed: try once to relocate the title and reopen at the copy found.
        if (failed && !relocated) {
            relocated = true
            val survivor = model.relocate(item)
            if (survivor != null) {
                onRelocated(survivor)
                // Return here so the listing fallback below never runs; the page reopens at the
                // copy found instead.
                return@LaunchedEffect
            }
        }
        // Still failed: fall back to what the listing itself knows.
        if (failed) {
            // withoutDetails may return null too; then failed stays true and the plot area shows
            // the failure message.
            model.withoutDetails(item)?.let {
                movie = it
                failed = false
            }
        }
    }

    val backdrop = movie?.backdrop ?: item.poster
    // Both kind and id must match, since an id alone can be shared across kinds.
    val inList = ui.myList.any { it.kind == item.kind && it.id == item.id }

    val playFocus = remember { FocusRequester() }
    val watchInFocus = remember { FocusRequester() }

    val context = LocalContext.current
    val viewer = rememberViewerLanguage()
    val ready by TranslatedSubs.readyCodes.collectAsState()
    val trackPrefs = remember { TrackPrefsStore.load(context) }

    val version by model.versions.version.collectAsState()
    val browse by model.browse.collectAsState()
    var probing by remember(item.id) { mutableStateOf(false) }
    val check =
        remember(version, browse, item.id, viewer) {
            if (viewer == null) TitleCheck.Unknown
            else model.translateCheck(item, null, trackPrefs)
        }
    val translateInto =
        TranslateRules.warmStart(
            trackPrefs,
            TranslateRules.effectivePick(model.trackPick(item), ready),
            ready,
        )

    LaunchedEffect(item.id) { model.opened(item) }

    // After a short wait, probe the versions for subtitles; with a viewer language,
    // probe for translation too and show the probing state meanwhile.
    LaunchedEffect(item.id, viewer != null) {
        // The probes only start if the page stays open this long; leaving sooner cancels the
        // effect before any probing.
        delay(1500)
        model.probeVersions(item, null, VersionProbes.Mode.FOR_SUBTITLES, trackPrefs)
        if (viewer == null) return@LaunchedEffect
        // The finally block also resets probing when the effect is cancelled mid-probe by leaving
        // or by a change of key.
        probing = true
        try {
            model.probeVersions(item, null, VersionProbes.Mode.FOR_TRANSLATION, trackPrefs)
        } finally {
            probing = false
        }
    }

    // Warm translation for this page only while the verdict says it is worth it.
    LaunchedEffect(item.id, translateInto, check.verdict) {
        val warm = TranslatedSubs.pageWarm(context)
        if (PageWarm.shouldWarm(translateInto, check.verdict)) {
            warm.want(translateInto!!, "title page")
        } else warm.leave()
    }

    // The warm effect above only calls leave() when its verdict changes, so leaving the page must
    // release the warm here and clear the narration.
    DisposableEffect(item.id) {
        onDispose {
            NarrateHorn.clear(context)
            TranslatedSubs.pageWarm(context).leave()
        }
    }

    // Explain, once, why a title can't be translated.
    var explain by remember { mutableStateOf(false) }
    // Keyed on the boolean, so this reruns only when the Cant status flips, not on every new
    // check; onCant decides whether the explanation was already seen.
    LaunchedEffect(check is TitleCheck.Cant) {
        if (check is TitleCheck.Cant && TranslateExplainer.onCant(explainerSeen(context), viewer?.code)) {
            explain = true
        }
    }

    val target =
        remember(item.id, item.title, item.year) {
            SubsTarget.Film(FilmKey.movie(item.id, item.title, item.year))
        }
    PageSubsTarget(desk, target) {
        val current = model.trackPick(item)
        // Copies the existing pick so only the subtitle choice changes; other saved choices for
        // the title are kept.
        model.saveTrackPick(item, (current ?: TrackPick()).copy(subsCode = TrackKey.own(it)))
    }
    var subsOpen by remember { mutableStateOf(false) }
    // Registered after the page-level handler, so while the subtitle card is open Back closes the
    // card instead of leaving the page.
    BackHandler(enabled = subsOpen) { subsOpen = false }
    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        AsyncImage(
            model = backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.35f),
            contentScale = ContentScale.Crop,
        )
        // Text sits on the left; let a wide backdrop show on the right.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        Palette.bg,
                        Palette.bg.copy(alpha = 0.85f),
                        Color.Transparent,
                    )
                )
            )
        )

        Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 36.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                AsyncImage(
                    model = item.poster,
                    contentDescription = null,
                    modifier = Modifier.size(150.dp, 225.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(28.dp))
                Column(Modifier.width(560.dp)) {
                    Text(
                        item.title,
                        color = Palette.text,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // Durations of zero or less are dropped. 5400 s gives "1h 30m" and 3599 s
                    // gives "0h 59m". A rating of 7.0 gives "★ 7.0", formatted in the default
                    // locale, so the decimal separator may be a comma. The details rating wins
                    // over the listing's.
                    val meta =
                        listOfNotNull(
                            item.year,
                            movie
                                ?.durationSecs
                                ?.takeIf { it > 0 }
                                ?.let { "${it / 3600}h ${it / 60 % 60}m" },
                            (movie?.rating ?: item.rating)?.let {
                                "★ " + String.format("%.1f", it)
                            },
                            movie?.genre?.takeIf { it.isNotBlank() },
                        )
                    // True only while details are still loading; the meta row and plot block are
                    // then drawn empty instead of being left out.
                    val bare = movie == null && !failed
                    val watched = remember(ui.progress, ui.watched, item.id) { model.filmWatched(item) }
                    if (meta.isNotEmpty() || bare || watched)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                meta.joinToString("   ·   "),
                                color = Palette.dim,
                                fontSize = 13.sp,
                            )
                            if (watched) {
                                if (meta.isNotEmpty()) Spacer(Modifier.width(12.dp))
                                MarkedText(Mark.CHECK, "Watched", fontSize = 13.sp, color = Palette.accent)
                            }
                        }

                    val line =
                        movie?.plot ?: if (failed) "Couldn't load details." else ""
                    if (line.isNotBlank() || bare) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            line,
                            color = Palette.text,
                            fontSize = 14.sp,
                            maxLines = 5,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(8.dp))
                    }

                    movie
                        ?.cast
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            Text(
                                "Starring $it",
                                color = Palette.dim,
                                fontSize = 13.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    movie
                        ?.director
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            Text(
                                "Directed by $it",
                                color = Palette.dim,
                                fontSize = 13.sp,
                                maxLines = 1,
                            )
                        }

                    Spacer(Modifier.height(16.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The play buttons appear only once details exist, since playback needs
                        // them.
                        movie?.let { d ->
                            // Mid-film (a minute in, not finished) → offer a resume.
                            // Otherwise it's a plain Play.
                            val progress =
                                model.movieProgress(item.id)?.takeIf {
                                    // 60_000 ms is one minute; a shorter or finished watch gets a
                                    // plain Play that starts from the beginning.
                                    it.positionMs > 60_000 && !it.finished
                                }
                            val play: (Long) -> Unit =
                                { from ->
                                    seekAction(context, model, item, viewer, onRelocated, d, onPlay, translateInto, from)
                                }
                            val label = if (progress != null) "Resume from ${clock(progress.positionMs)}" else "Play"
                            Box(Modifier.focusRequester(playFocus)) {
                                ActionButton(label, main = true, mark = Mark.PLAY) {
                                    resumeAction(play, progress)
                                }
                            }
                            // Start over is offered only next to a resume button, since plain Play
                            // already starts at zero.
                            if (progress != null)
                                ActionButton("Start over", main = false) {
                                    play(0L)
                                }
                        }
                        VersionChip(model, item, switch = { onRelocated(it.item) })
                        ActionButton(
                            if (inList) "In My List" else "Add to My List",
                            main = false,
                            mark = if (inList) Mark.CHECK else null,
                        ) { model.toggleMyList(item) }
                        ActionButton(
                            if (watched) "Mark as unwatched" else "Mark as watched",
                            main = false,
                        ) { watchedToggleAction(model, item, watched) }
                    }

                    // Own subtitles for this title, only with a desk and a phone link.
                    if (desk != null && link != null) {
                        Spacer(Modifier.height(10.dp))
                        ActionButton(pageSubsLabel(desk, target), main = false) {
                            subsOpen = !subsOpen
                        }
                    }

                    // Nothing is drawn when there is no viewer language.
                    if (viewer != null)
                        TranslateLine(
                            check,
                            probing,
                            viewer,
                            ground = translateInto != null,
                            Modifier.padding(top = 18.dp),
                        ) {
                            TranslateLineContent(viewer, watchInFocus, item)
                        }
                }
            }
        }

        PlayerPhoneCard(
            link,
            subsOpen,
            {
                subsOpen = false
            },
            { notice -> AppNotice.show(notice) },
            Modifier.align(Alignment.BottomEnd),
            "#vod",
        )
    }
    if (explain && viewer != null)
        TranslateExplainerDialog(
            viewer,
            { explain = false },
            {
                TranslateNav.open(item.kind, item.id)
            },
        )

    // Back from the translate page for this title: focus the translate line once;
    // otherwise, or if that fails, focus Play.
    LaunchedEffect(movie != null) {
        // Gives the buttons a frame to attach; requestFocus throws on a requester that is not
        // attached yet, hence the runCatching guards.
        delay(150)
        if (TranslateNav.cameFrom == item.id) {
            // Cleared at once so returning to this page later does not steal focus to the
            // translate line again.
            TranslateNav.cameFrom = null
            if (runCatching { watchInFocus.requestFocus() }.isFailure)
                runCatching { playFocus.requestFocus() }
        } else runCatching { playFocus.requestFocus() }
    }
}
