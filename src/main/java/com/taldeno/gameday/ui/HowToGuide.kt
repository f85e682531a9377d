package com.taldeno.gameday.ui

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Inline key tokens used in the How-To copy. */
private val KEY_TOKENS = mapOf(
    "[pp]" to RemoteKey.PLAY_PAUSE,
    "[up]" to RemoteKey.UP,
    "[down]" to RemoteKey.DOWN,
    "[left]" to RemoteKey.LEFT,
    "[right]" to RemoteKey.RIGHT,
    "[rew]" to RemoteKey.REWIND,
    "[ff]" to RemoteKey.FORWARD
)

/**
 * Renders a line of guide copy and swaps any `[key]` tokens for an actual [KeyGlyph],
 * so the instructions show the remote buttons you press instead of bracket codes.
 */
@Composable
fun KeyText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    color: Color = Palette.paper72,
    strongColor: Color = Palette.text,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // Keyed on text and strongColor only; a change to fontSize alone keeps the cached string,
    // while glyph sizing is recomputed below.
    val annotated = remember(text, strongColor) {
        buildAnnotatedString {
            var bold = false
            var i = 0
            while (i < text.length) {
                // **bold** spans: toggle bold formatting between the markers.
                if (text.startsWith("**", i)) {
                    // An unmatched "**" leaves the rest of the line bold; the markers themselves
                    // are never appended.
                    bold = !bold
                    i += 2
                    continue
                }
                // Tokens are tried before plain text, so "[up]" becomes one glyph; no token is a
                // prefix of another, so map order does not decide the match.
                val token = KEY_TOKENS.keys.firstOrNull { text.startsWith(it, i) }
                if (token != null) {
                    // The token string is both the inline-content id and its alternate text, so it
                    // must equal a key of the inline map built below.
                    appendInlineContent(token, token)
                    i += token.length
                } else {
                    // Bold is applied per character, so a token inside a bold span still renders
                    // as a glyph, not styled text.
                    if (bold) withStyle(SpanStyle(color = strongColor, fontWeight = FontWeight.SemiBold)) {
                        append(text[i])
                    } else {
                        append(text[i])
                    }
                    i++
                }
            }
        }
    }

    // Only register inline content for tokens that actually occur.
    val inline = KEY_TOKENS
        .filterKeys { text.contains(it) }
        .mapValues { (_, key) ->
            val w: TextUnit = when (key) {
                // Wider 1.15em placeholders fit these glyphs; arrow keys use 0.8em, and the height
                // is 0.8em for all.
                RemoteKey.PLAY_PAUSE, RemoteKey.REWIND, RemoteKey.FORWARD -> 1.15.em
                else -> 0.8.em
            }
            // Glyph size scales with fontSize, e.g. 15.sp gives 10.8.dp.
            InlineTextContent(
                Placeholder(w, 0.8.em, PlaceholderVerticalAlign.TextCenter)
            ) { KeyGlyph(key, (fontSize.value * 0.72f).dp, text = strongColor) }
        }

    Text(
        text = annotated,
        fontSize = fontSize,
        color = color,
        fontWeight = weight,
        maxLines = maxLines,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        inlineContent = inline,
        modifier = modifier
    )
}
