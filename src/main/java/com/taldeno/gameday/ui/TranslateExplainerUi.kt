package com.taldeno.gameday.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateEnglish
import com.taldeno.gameday.tracks.translate.TranslateExplainer
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import kotlinx.coroutines.delay

// ─── First-run explainer ─────────────────────────────────────────────────────

private const val SEEN = "translate_explainer_seen"

/** Whether the explainer has been opened at least once. */
fun explainerSeen(context: Context): Boolean =
    TranslatedSubs.prefs(context).getBoolean(SEEN, false)

/** Whether choosing a language should open the explainer. See [TranslateExplainer.onChoose]. */
fun shouldExplainChoice(context: Context, before: String?, after: String?): Boolean =
    TranslateExplainer.onChoose(explainerSeen(context), before, after)

/**
 * Explainer for translated subtitles in [lang]. It marks itself seen as soon as it is shown
 * and puts focus on "Got it".
 */
@Composable
fun TranslateExplainerDialog(
    lang: MtLanguage,
    onDismiss: () -> Unit,
    /**
     * When non-null a Watch-in button is added next to "Got it"; it runs [onDismiss] first
     * and then this.
     */
    watchIn: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Native wording for the language; its nullable fields (gotIt, translating, sampleLine) each
    // fall back to English below.
    val w = TranslateWords.of(lang)

    val gotIt = remember { FocusRequester() }

    // Marked seen as soon as it shows, not on dismiss; then focus moves to Got it.
    LaunchedEffect(Unit) {
        // Written on first composition rather than on dismiss, so the explainer counts as seen
        // even when the user backs out or the dialog leaves composition without a button press.
        TranslatedSubs.prefs(context).edit().putBoolean(SEEN, true).apply()
        // The short wait lets the dialog window attach before focus is requested; asking too early
        // can throw, and runCatching keeps that from crashing the effect.
        delay(100)
        // A failed focus request is dropped; the dialog still works, only without initial focus on
        // Got it.
        runCatching { gotIt.requestFocus() }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The dimmed full-screen backdrop is drawn inside the dialog because platform default
        // width is off, so the dialog fills the screen and centres the card itself.
        Box(
            Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .width(880.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Palette.card)
                    .border(1.dp, Palette.hairline, RoundedCornerShape(24.dp))
                    .padding(horizontal = 36.dp, vertical = 30.dp),
            ) {
                // Eyebrow: the native word, then the language name in capitals.
                Text(
                    w.native + "  ·  " + lang.name.uppercase(),
                    color = Palette.dim,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))

                NativeThenEnglish(
                    native = w.explainerTitle,
                    english = TranslateEnglish.explainer(lang.name),
                    nativeSize = 30.sp,
                    englishSize = 16.sp,
                )

                Spacer(Modifier.height(20.dp))

                // Three tiles, each a picture over a caption.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the row width evenly among the three tiles after the
                    // 14.dp gaps.
                    ExplainerTile(Modifier.weight(1f), { NeedsPicture(w.native) }, { tile1Caption(w) })
                    ExplainerTile(Modifier.weight(1f), { LookPicture(w.native) }, { tile2Caption(w) })
                    ExplainerTile(Modifier.weight(1f), { WaitPicture(lang, w) }, { tile3Caption(w) })
                }

                Spacer(Modifier.height(24.dp))

                // Watch-in only when the caller can act on it; Got it is always there and closes.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                ) {
                    // Without a watchIn callback the row holds only Got it, aligned to the end by
                    // the arrangement.
                    if (watchIn != null) {
                        WatchInButton(
                            lang = lang,
                            onClick = remember(onDismiss, watchIn) { { onDismiss(); watchIn() } },
                        )
                    }
                    // The native word followed by the English one, or English alone.
                    val label = w.gotIt?.let { "$it  ·  Got it" } ?: "Got it"
                    // The focus requester goes only on this button, so it is the one the launched
                    // effect targets even when Watch-in is shown before it.
                    ActionButton(label, primary = true, onClick = onDismiss, modifier = Modifier.focusRequester(gotIt))
                }
            }
        }
    }
}

/** Picture above, caption below. */
@Composable
private fun ExplainerTile(
    modifier: Modifier,
    picture: @Composable () -> Unit,
    caption: @Composable () -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Palette.hairline, RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        // Fixed 110.dp picture area keeps the three tiles' captions lined up whatever each
        // picture's own height.
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.bg),
            contentAlignment = Alignment.Center,
        ) { picture() }
        Spacer(Modifier.height(12.dp))
        caption()
    }
}

/** English audio with captions, then an arrow to the native language token. */
@Composable
private fun NeedsPicture(native: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .border(1.dp, Palette.hairline, RoundedCornerShape(6.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Audio", color = Palette.dim, fontSize = 10.sp)
            // EN highlighted, CC plain, side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "EN",
                    Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(Palette.text)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Palette.bg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "CC",
                    Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(Palette.card)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Palette.dim,
                    fontSize = 11.sp,
                )
            }
        }
        MarkIcon(Mark.ARROW, size = 18.dp, tint = Palette.text)
        LangToken(native, TokenKind.YES, size = 14.sp)
    }
}

/** Three frames, the native language token on the first and the last. */
@Composable
private fun LookPicture(native: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The true/false/true pattern puts the language token on the first and third frames only,
        // leaving the middle one plain.
        for (accent in listOf(true, false, true)) {
            Box(
                Modifier
                    .size(width = 56.dp, height = 84.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Palette.cardFocused),
                contentAlignment = Alignment.TopStart,
            ) {
                if (accent) {
                    LangToken(native, TokenKind.YES, size = 9.sp, modifier = Modifier.align(Alignment.TopStart).padding(3.dp))
                }
            }
        }
    }
}

/** Translation in progress: the busy mark and status, the English line, and the translated line below it. */
@Composable
private fun WaitPicture(language: MtLanguage, w: TranslateWords) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier
                .smoke(shadow = false)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NoticeMark(NoticeKind.Busy, dim = 7.dp)
            Spacer(Modifier.width(5.dp))
            Text(
                w.translating ?: (TranslateEnglish.translating(language.name) + "…"),
                color = Palette.text,
                fontSize = 10.sp,
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "EN",
                Modifier.smoke(shadow = false).padding(horizontal = 4.dp),
                color = Palette.paper72,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(5.dp))
            // Fixed English sample shown dimmed as the source line; the line below stands for its
            // translation.
            Text("We walk the coast road.", color = Palette.text.copy(alpha = 0.62f), fontSize = 11.sp)
        }
        MarkIcon(Mark.DOWN, size = 10.dp, tint = Palette.dim)
        // Without a native sample line the translated row repeats the English sentence, so the
        // picture keeps its three-row layout.
        Text(w.sampleLine ?: "We walk the coast road.", color = Palette.text, fontSize = 12.sp)
    }
}

/** Opens the translate screen for [kind]; movies by default. */
fun explainerWatchIn(kind: VodKind = VodKind.MOVIE) {
    // Takes any VodKind; the MOVIE default applies only when the caller passes none.
    TranslateNav.open(kind)
}

/** Caption of the first tile: what a title needs. */
@Composable
private fun tile1Caption(w: TranslateWords) = NativeThenEnglish(w.tileNeeds, TranslateEnglish.TILE_NEEDS, nativeSize = 14.sp, englishSize = 12.sp)

/** Caption of the second tile: where to look. */
@Composable
private fun tile2Caption(w: TranslateWords) = NativeThenEnglish(w.tileLook, TranslateEnglish.TILE_LOOK, nativeSize = 14.sp, englishSize = 12.sp)

/** Caption of the third tile: the wait for the first line. */
@Composable
private fun tile3Caption(w: TranslateWords) = NativeThenEnglish(w.tileWait, TranslateEnglish.TILE_WAIT, nativeSize = 14.sp, englishSize = 12.sp)
