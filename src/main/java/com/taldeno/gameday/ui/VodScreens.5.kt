package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.TranslateWords

// Two chip halves: "All" selects the unfiltered list, the language half selects only that language.
@Composable
private fun TranslateFilterChip(
    lang: MtLanguage,
    totalCount: Int,
    filtered: Boolean,
    languageCount: String?,
    onSelect: (Boolean) -> Unit,
) {
    // The language half names the language in its own words rather than in the interface language.
    val native = TranslateWords.of(lang).native
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two halves are mutually exclusive: exactly one shows as selected, since each takes
        // the opposite of filtered, and onSelect reports the state the tapped half stands for.
        ChipHalf(!filtered, { onSelect(false) }) {
            Text("All  $totalCount", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        ChipHalf(filtered, { onSelect(true) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check mark is drawn whether or not this half is selected.
                MarkIcon(Mark.CHECK, size = 12.dp)
                Spacer(Modifier.width(6.dp))
                Text("$native only", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The count label is optional; when null nothing is drawn, so the row holds only the two
        // halves.
        if (languageCount != null) {
            Text(
                languageCount,
                modifier = Modifier.padding(start = 6.dp),
                color = Palette.dim,
                fontSize = 14.sp,
            )
        }
    }
}
