package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateEnglish
import com.taldeno.gameday.tracks.translate.TranslateWords
import com.taldeno.gameday.tracks.translate.TranslatedSubs
import com.taldeno.gameday.vod.TitleCheck
import com.taldeno.gameday.vod.TranslateCheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The viewer's language, read from [TranslatedSubs]. It is refreshed once,
 * on IO, when first composed; a failed refresh is ignored.
 */
@Composable
fun rememberViewerLanguage(): MtLanguage? {
    val context = LocalContext.current
    val language by TranslatedSubs.viewer.collectAsState()
    LaunchedEffect(Unit) {
        // Runs once per composition entry (key Unit); any exception from the refresh is swallowed,
        // leaving the last collected language in place.
        withContext(Dispatchers.IO) { runCatching { TranslatedSubs.refreshViewer(context) } }
    }
    return language
}

/**
 * The status token of translation: one mark, one word, at any size the
 * caller needs. Check for yes, cross for no, busy mark while checking,
 * ring for maybe.
 */
@Composable
fun LangToken(
    native: String,
    kind: TokenKind,
    modifier: Modifier = Modifier,
    size: TextUnit = 14.sp,
) {
    // The mark scales with the text: at the default 14.sp it is 11.2.dp, and the busy mark is 2.dp
    // smaller still, 9.2.dp.
    val iconSize = (size.value * 0.8f).dp
    Row(
        modifier = modifier
            .smoke(shadow = false)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (kind) {
            TokenKind.YES -> MarkIcon(Mark.CHECK, tint = Palette.accent, size = iconSize)
            TokenKind.NO -> MarkIcon(Mark.CROSS, tint = Palette.paper72, size = iconSize)
            // The busy mark has no colour argument and is drawn slightly smaller to sit level with
            // the other marks.
            TokenKind.CHECKING -> NoticeMark(NoticeKind.Busy, dim = iconSize - 2.dp)
            TokenKind.MAYBE -> MarkIcon(Mark.RING, tint = Palette.paper72, size = iconSize)
        }
        Spacer(Modifier.width(6.dp))
        Text(
            native,
            color = if (kind == TokenKind.NO) Palette.paper72 else Palette.text,
            fontSize = size,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * The token over a poster or thumbnail, top-left. Shown only when there is
 * a [native] word and the token is [enabled]; always as a yes token.
 */
@Composable
fun BoxScope.PosterToken(native: String?, enabled: Boolean) {
    // A missing native word hides the token entirely rather than falling back to English.
    if (native == null || !enabled) return
    // Always a yes token: this mark only ever announces that translation works.
    LangToken(native, TokenKind.YES, Modifier.align(Alignment.TopStart).padding(6.dp), size = 12.sp)
}

/**
 * Elsewhere counts as yes, since some other release can be translated; Unknown maps to a token
 * only while a check is running.
 */
internal fun tokenOf(check: TitleCheck, checking: Boolean): TokenKind? = when (check) {
    is TitleCheck.Elsewhere, TitleCheck.Works -> TokenKind.YES
    is TitleCheck.Cant -> TokenKind.NO
    TitleCheck.Likely -> TokenKind.MAYBE
    TitleCheck.Unknown -> if (checking) TokenKind.CHECKING else null
}

/** The two status lines for [check]: the native word and the English
 *  sentence. Null when there is no status to say — Unknown and not
 *  checking. */
internal fun translateLines(
    check: TitleCheck,
    checking: Boolean,
    lang: MtLanguage,
    plays: Boolean,
    compact: Boolean = false,
): TranslateLines? {
    val t = TranslateWords.of(lang)
    return when (check) {
        TitleCheck.Works -> TranslateLines(t.works, TranslateEnglish.works(lang.name))
        is TitleCheck.Elsewhere -> TranslateLines(
            t.works,
            if (compact) TranslateEnglish.elsewhereShort(check.release)
            else TranslateEnglish.elsewhere(check.release, TranslateCheck.audioName(check.audio), plays),
        )
        TitleCheck.Likely -> TranslateLines(t.likely, "This file's subtitles name no language: playing it tells")
        is TitleCheck.Cant -> TranslateLines(
            t.cant,
            when (check.why) {
                TitleCheck.Cant.Why.PICTURES -> "Its English subtitles are pictures, so they can't be translated"
                // Both reasons mean no English text subtitles exist anywhere, so they share one
                // sentence.
                TitleCheck.Cant.Why.NONE, TitleCheck.Cant.Why.OTHER_AUDIO ->
                    "No English subtitles in any version, so it can't be translated"
            },
        )
        TitleCheck.Unknown -> if (checking)
            TranslateLines(t.checking, "Checking subtitles\u2026")
        else null
    }
}

/**
 * The translate status: a [LangToken] with the language's native name,
 * then the native line over the English one. Nothing renders when there
 * is no status to say.
 */
@Composable
fun TranslateLine(
    check: TitleCheck,
    checking: Boolean,
    lang: MtLanguage,
    plays: Boolean,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 640.dp,
    compact: Boolean = false,
    /** Extra content under the status, shown only when the title can't be translated. */
    extraContent: (@Composable () -> Unit)? = null,
) {
    // Both the lines and the token must exist to render; for Unknown while not checking both are
    // null, so the whole status is skipped.
    val lines = translateLines(check, checking, lang, plays, compact) ?: return
    // tokenOf returns null in exactly the case translateLines does, so this return only guards
    // against the two drifting apart.
    val kind = tokenOf(check, checking) ?: return
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LangToken(TranslateWords.of(lang).native, kind, size = 16.sp)
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.widthIn(max = maxWidth)) {
                if (lines.native != null) {
                    Text(
                        lines.native,
                        color = Palette.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // With no native line the English becomes the main line, so it takes full text
                // colour and the larger 16.sp.
                Text(
                    lines.english,
                    color = if (lines.native != null) Palette.paper72 else Palette.text,
                    fontSize = if (lines.native != null) 14.sp else 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // Extra content belongs to the can't-translate case only; for other statuses it is dropped
        // even when supplied.
        if (check is TitleCheck.Cant && extraContent != null) {
            Spacer(Modifier.padding(top = 10.dp))
            extraContent()
        }
    }
}

/** The native "watch in" words, then the English ones; the English alone
 *  when there is no native wording. */
internal fun watchInLabel(lang: MtLanguage): String {
    val t = TranslateWords.of(lang)
    val english = TranslateEnglish.watchIn(lang.name)
    // Two spaces either side of the middle dot separate the native and English words; with no
    // native wording the English stands alone, e.g. just the English "watch in" text.
    return t.watchIn?.let { "$it  ·  $english" } ?: english
}

/** The watch button, labelled by [watchInLabel]. */
@Composable
fun WatchInButton(
    lang: MtLanguage,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = ActionButton(watchInLabel(lang), primary = false, modifier, glyph = Mark.ARROW, onClick = onClick)

/** The name in its own writing, the English one step quieter beneath it.
 *  With no native name, just the English, in full text colour. */
@Composable
fun NativeThenEnglish(
    native: String?,
    english: String,
    modifier: Modifier = Modifier,
    nativeSize: TextUnit = 17.sp,
    englishSize: TextUnit = 14.sp,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = modifier) {
        if (native != null) {
            Text(
                native,
                color = Palette.text,
                fontSize = nativeSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The English is quieter only when a native name sits above it.
        Text(
            english,
            color = if (native != null) Palette.paper72 else Palette.text,
            fontSize = englishSize,
        )
    }
}
