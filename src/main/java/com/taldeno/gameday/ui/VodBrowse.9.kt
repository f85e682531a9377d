package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateWords

// ── Atoms ─────────────────────────────────────────────────────────────

@Composable
internal fun LikelyDivider(language: MtLanguage?, vodabyss: Boolean) {
    // With no localized word, w.likely is null and the token falls back to "Likely".
    val w = TranslateWords.of(language)
    // Height matches VOD_POSTER_H so the divider lines up with the poster row beside it.
    Row(modifier = Modifier.height(VOD_POSTER_H)) {
        // A 1dp hairline that fills the row height, then an 18dp gap before the text column.
        Box(Modifier.width(1.dp).fillMaxHeight().background(Palette.hairline))
        Spacer(Modifier.width(18.dp))
        Column(Modifier.width(170.dp).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
            // Soft cue for titles whose subtitles are only guessed.
            LangToken(w.likely ?: "Likely", TokenKind.MAYBE, null, 13.sp)
            Spacer(Modifier.height(8.dp))
            Text("Likely", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The vodabyss branch names the title and category markers the guess rests on; the
            // other branch states the guess and that opening the title settles it.
            Text(if (vodabyss) "From names and categories: MKV, MULTI-SUB, SUBS."
                 else "MKV or multi-sub releases usually carry English subtitles. Opening one checks it.",
                color = Palette.paper72, fontSize = 13.sp)
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────

// Read and write the browse screens' state holders.
private fun homeStateValue(s: androidx.compose.runtime.State<com.taldeno.gameday.VodState>) = s.value
private fun homeCatalogs(s: androidx.compose.runtime.State<Map<com.taldeno.gameday.data.VodKind, com.taldeno.gameday.data.VodCatalog>>) = s.value
private fun setHeroPick(s: androidx.compose.runtime.MutableState<HeroPick>, p: HeroPick) { s.value = p }
/**
 * Unlike setHeroPick, this holder accepts null, which clears the pick.
 */
private fun setHeroPick2(s: MutableState<HeroPick?>, p: HeroPick?) { s.value = p }
private fun homeIntValue(s: androidx.compose.runtime.State<Int>) = s.value
private fun setHoldState(s: MutableState<VodHold?>, h: VodHold?) { s.value = h }
/**
 * Writes intValue directly, so the primitive state holder is updated without boxing.
 */
private fun setIntState(s: androidx.compose.runtime.MutableIntState, v: Int) { s.intValue = v }

private fun categoriesStateValue(s: androidx.compose.runtime.State<com.taldeno.gameday.VodState>) = s.value
private fun watchRowValue(s: androidx.compose.runtime.State<com.taldeno.gameday.vod.TranslateRows.Row>) = s.value
private fun setWatchHold(s: MutableState<VodHold?>, h: VodHold?) { s.value = h }
/**
 * Passing null clears the stored string.
 */
private fun setWatchString(s: MutableState<String?>, v: String?) { s.value = v }
