/*
 * Draws the heading block at the top of the language list as a Column: a bold title, a wrapped
 * explanation, a small spacer, then a one-line summary. The summary is built from the language
 * count and the free storage in onTv. While onTv is null, the summary is a single space, which
 * still takes up one text line.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.storageText

/** Heading + explanation + summary at the top of the language list. */
@Composable
internal fun LazyItemScope.TranslatedSubsItem(onTv: MtOnTv?, languages: List<MtLanguage>) =
    Column(Modifier.padding(bottom = 6.dp)) {
        Text("Translated subtitles", color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // The 760 dp width is the same value as ROW_WIDTH for the language rows, so the
        // explanation wraps at the width of the list.
        Text(
            "Movies and shows with English subtitles can show them in another language, translated on this TV. Download a " +
                "language once; after that it needs no internet. Keep as many as you like, then pick one in a film's Subtitles & audio.",
            color = Palette.dim, fontSize = 13.sp, modifier = Modifier.width(760.dp),
        )
        Spacer(Modifier.height(6.dp))
        // With 40 languages, this reads "40 languages  ·  Free on this TV:  …", followed by the
        // formatted free space.
        Text(
            text = if (onTv == null) " "
                   else "${languages.size} languages  ·  Free on this TV:  ${storageText(onTv.free)}  ·  ← →  jump a letter",
            color = Palette.text, fontSize = 13.sp,
        )
    }
