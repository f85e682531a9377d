package com.taldeno.gameday.ui

import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LocaleSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.translate.CueTap
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.SubText
import com.taldeno.gameday.tracks.translate.SubTranslator
import com.taldeno.gameday.tracks.translate.TranslateEnglish
import com.taldeno.gameday.tracks.translate.TranslateOffer
import com.taldeno.gameday.tracks.translate.TranslateState
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.tracks.translate.WarmPill
import java.util.Locale
import kotlinx.coroutines.delay

/** Subtitle translation, the Compose side. Mostly a pass-through to the
 * [SubTranslator] that owns the doing; what lives here is only the SCREEN:
 * cues swap to the translated, LANGUAGE-TAGGED text, a right-to-left language
 * flips the line, and a warm-up says plainly that English is showing until that
 * language is ready. What we can't translate we SAY so, here. */

/** How strongly an untranslated English line shows while a translation is pending. */
const val STAND_IN_ALPHA = 0.62f

@Composable
fun TranslatedSubsState.translateState(): TranslateState {
    // With no translator the state is Off and nothing is collected. key(translator) restarts the
    // collection when the translator instance changes, so the old flow is not read.
    val translator = translator ?: return TranslateState.Off
    return key(translator) { translator.translateState.collectAsState().value }
}

@Composable
fun rememberTranslatedSubs(tap: CueTap, ready: List<MtLanguage>): TranslatedSubsState {
    // remember keeps the first tap and ready list, so later different arguments are ignored while
    // this stays composed. The DisposableEffect calls stop() when it leaves composition.
    val state = remember { TranslatedSubsState(tap, ready) }
    DisposableEffect(state) { onDispose { state.stop() } }
    return state
}

/** The subtitle sheet's translated rows for this offer: nothing, a single row
 *  explaining picture subtitles, or one row per language. */
fun translatedSheetLines(
    offer: TranslateOffer?,
    languages: List<MtLanguage>,
    on: MtLanguage?,
    onPick: (TrackInfo, MtLanguage) -> Unit,
): List<SheetExtra> = when (offer) {
    // A null offer and None both yield no rows.
    null, TranslateOffer.None -> emptyList()
    // Picture subtitles give one unselected row with no click action. It is labelled with the sole
    // language when exactly one is offered; two or more languages get the generic label.
    TranslateOffer.PicturesOnly -> listOf(
        SheetExtra(
            if (languages.size == 1) languages[0].sheetLabel else "Translated subtitles",
            false,
            "This film's English subtitles are pictures, so they can't be translated.",
            null,
        )
    )
    is TranslateOffer.From -> languages.mapIndexed { i, language ->
        SheetExtra(
            language.sheetLabel,
            on?.code == language.code,
            if (i == languages.lastIndex) "Translated on this TV from the English subtitles." else null,
            { onPick(offer.english, language) },
        )
    }
}

@Composable
fun BoxScope.TranslatedSubtitleLayer(
    player: Player,
    state: TranslatedSubsState,
    prefs: TrackPrefs,
    controlsShown: Boolean,
    topBarShown: Boolean = false,
) {
    // Nothing is drawn until both a translator and a language exist.
    val translator = state.translator
    val lang = state.lang
    if (lang == null || translator == null) return

    // Holds the player's raw cues, not translated ones. Translation is applied at render time, so
    // a new translator version can restyle the same cues.
    var cues by remember { mutableStateOf(emptyList<Cue>()) }
    val version by translator.version.collectAsState()
    val translatorState by translator.state.collectAsState()
    val shown by translator.translateState.collectAsState()
    val dimStandIns = WarmPill.dimStandIns(shown)

    DisposableEffect(player, translator) {
        val listener = object : Player.Listener {
            // Each new cue group replaces the stored list and passes its non-null texts to the
            // translator, so it knows which lines are on screen.
            override fun onCues(cueGroup: CueGroup) {
                cues = cueGroup.cues
                translator.showing(cueGroup.cues.mapNotNull { it.text?.toString() })
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only seek discontinuities reach the translator; other reasons are ignored.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) translator.seek()
            }
        }
        player.addListener(listener)
        // Seeds the list with what the player shows now, since onCues fires only on the next
        // change. On dispose, any failure to remove the listener is swallowed by runCatching.
        cues = player.currentCues.cues
        onDispose { runCatching { player.removeListener(listener) } }
    }

    SubtitleOverlay(prefs, controlsShown, version) {
        cues.map { cue ->
            val text = cue.text?.toString()
            text?.let { translator.display(it) }?.let { translatedCue(cue, it, lang) }
                ?: if (dimStandIns && !text.isNullOrBlank()) standInCue(cue) else cue
        }
    }

    // Recomputed when version or cues change; true once at least one on-screen cue's text is
    // already translated.
    val anyTranslated = remember(version, cues) {
        cues.any { cue -> cue.text?.toString()?.let { translator.isTranslated(it) } == true }
    }
    // Ready but nothing translated on screen yet: after a while the pill may show anyway.
    var waited by remember(translator) { mutableStateOf(false) }
    // Keyed on the Boolean, so the 20-second timer starts when the state becomes Ready and is
    // cancelled if the state leaves Ready first. waited resets only when the translator changes.
    LaunchedEffect(shown is TranslateState.Ready) {
        if (shown is TranslateState.Ready) {
            delay(20_000)
            waited = true
        }
    }
    // The session flag is read once per translator, so setting it below does not hide the pill
    // that set it during this composition.
    val shownThisSession = remember(translator) { WarmPill.shownThisSession }
    val warmPill = WarmPill.show(shown, anyTranslated || waited, shownThisSession)
    LaunchedEffect(warmPill) {
        if (warmPill) WarmPill.shownThisSession = true
    }
    if (warmPill) {
        WarmUpPill(
            lang,
            Modifier.align(Alignment.TopCenter).padding(top = if (topBarShown) 92.dp else 32.dp),
        )
    }

    // The reason is null unless the translator state is Failed.
    val failed = (translatorState as? SubTranslator.State.Failed)?.reason
    // Keyed on the reason, so each new failure shows again and is hidden 10 seconds later by the
    // effect below.
    var failedShown by remember(failed) { mutableStateOf(failed != null) }
    LaunchedEffect(failed) {
        if (failed != null) {
            delay(10_000)
            failedShown = false
        }
    }
    if (failed != null && failedShown) {
        NoticePill(
            NoticeKind.Urgent,
            "${lang.name} translation stopped: $failed",
            Modifier.align(Alignment.TopCenter).padding(top = if (topBarShown) 92.dp else 32.dp),
            "English for now",
        )
    }
}

@Composable
fun SubtitleOverlay(prefs: TrackPrefs, controlsShown: Boolean, version: Any?, cues: () -> List<Cue>) {
    // The view is built and styled from prefs once, in factory; only update re-runs, so later
    // prefs changes do not restyle an existing view.
    AndroidView(
        factory = { ctx ->
            val view = SubtitleView(ctx)
            SubtitleLook.apply(view, prefs, SubtitleLook.typeface(ctx))
            view
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            // Read the version so a new translation re-runs this update.
            version?.hashCode()
            view.setBottomPaddingFraction(SubtitleLook.bottom(controlsShown))
            view.setCues(cues())
        },
    )
}

@Composable
private fun WarmUpPill(language: MtLanguage, modifier: Modifier) {
    // If the language has its own word for translating, that word heads the pill and the English
    // phrase moves to the detail line. Otherwise the English phrase plus an ellipsis heads the
    // pill.
    val words = TranslateWords.of(language)
    val translating = TranslateEnglish.translating(language.name)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        NoticePill(
            NoticeKind.Busy,
            words.translating ?: "$translating\u2026",
            Modifier,
            if (words.translating != null) "$translating  \u00b7  English until it's ready"
            else "English until it's ready",
        )
        // With animations off there is no transition, and the bar rests at 0.35 of its travel.
        val animationsOff = animationsOff()
        val sweep = if (animationsOff) null else {
            rememberInfiniteTransition(label = "sweep").animateFloat(
                0f,
                1f,
                infiniteRepeatable(tween(1400, easing = LinearEasing)),
                label = "at",
            )
        }
        Box(
            Modifier
                .padding(top = 6.dp)
                .width(220.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Palette.paper30)
        ) {
            // A 66dp segment slides along the 220dp track, and 154 is 220 minus 66, so at 1 its
            // right edge meets the track's end. At rest, 0.35 places it about 54dp in.
            Box(
                Modifier
                    .fillMaxHeight()
                    .width(66.dp)
                    .offset(x = (154 * (sweep?.value ?: 0.35f)).dp)
                    .background(Palette.text)
            )
        }
    }
}

/** The English line shown in place of a translation that isn't there yet:
 *  an "EN" tag, then the text dimmed. */
fun standInCue(cue: Cue): Cue {
    // A cue without text is returned unchanged.
    val text = cue.text ?: return cue
    val builder = SpannableStringBuilder()
    // Colour and bold spans are set over 0 to length while the builder holds only the tag, so the
    // subtitle text after it is not bold.
    builder.append(" EN ", BackgroundColorSpan(Palette.smoke.toArgb()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.setSpan(ForegroundColorSpan(Palette.paper72.toArgb()), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // Two spaces separate the tag from the text, and the dimmed colour span starts after them.
    builder.append("  ")
    val start = builder.length
    builder.append(text)
    builder.setSpan(
        ForegroundColorSpan(Palette.text.copy(alpha = STAND_IN_ALPHA).toArgb()),
        start,
        builder.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    // buildUpon keeps the cue's position and other fields and replaces only the text.
    return cue.buildUpon().setText(builder).build()
}

fun translatedCue(cue: Cue, text: String, lang: MtLanguage): Cue {
    val builder = cue.buildUpon()
        .setText(inLocale(if (lang.rtl) SubText.rightToLeft(text) else text, lang.code))
    if (lang.rtl) {
        builder.setTextAlignment(Layout.Alignment.ALIGN_NORMAL)
    }
    return builder.build()
}

/** Tags the text with its language so Android picks the right font. */
fun inLocale(text: CharSequence, code: String): CharSequence {
    // The text is copied into a new builder, so the caller's text is not modified, and the tag
    // spans all of it.
    val builder = SpannableStringBuilder(text)
    tagLocale(builder, 0, builder.length, code)
    return builder
}

internal fun tagLocale(s: SpannableStringBuilder, start: Int, end: Int, code: String) {
    // The code is parsed as a BCP 47 language tag.
    s.setSpan(LocaleSpan(Locale.forLanguageTag(code)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun PlayerView.translationHidesSubtitles(on: Boolean) {
    // INVISIBLE hides the player's own subtitles but keeps their layout space, so they do not show
    // twice alongside the overlay.
    subtitleView?.visibility = if (on) View.INVISIBLE else View.VISIBLE
}

@Composable
fun TranslateCantBlock(cant: SheetCant, modifier: Modifier = Modifier, switchModifier: Modifier = Modifier) {
    val words = TranslateWords.of(cant.lang)
    Column(modifier) {
        Row(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Palette.hairline, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            // The language's native name is marked NO, next to the native "can't" wording followed
            // by the English.
            LangToken(words.native, TokenKind.NO, Modifier, 14.sp)
            Spacer(Modifier.width(12.dp))
            NativeThenEnglish(words.cant, cant.english, Modifier, 16.sp, 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        val onSwitch = cant.onSwitch
        val switchLabel = cant.switchLabel
        // The switch row appears only when both an action and a label exist; otherwise the block
        // falls back to the watch-in button.
        if (onSwitch != null && switchLabel != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the option take the remaining width, leaving room for the YES
                // token.
                Box(Modifier.weight(1f)) {
                    SheetOption(switchLabel, false, true, switchModifier, cant.switchDetail, onClick = onSwitch)
                }
                Spacer(Modifier.width(8.dp))
                LangToken(words.native, TokenKind.YES, Modifier, 13.sp)
            }
        } else {
            WatchInButton(cant.lang, Modifier, cant.onWatchIn)
        }
    }
}
