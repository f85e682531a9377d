package com.taldeno.gameday.ui

import android.content.Context
import android.text.Layout
import android.text.SpannableStringBuilder
import androidx.media3.common.text.Cue
import com.taldeno.gameday.data.ModelsSite
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.MtSample
import com.taldeno.gameday.tracks.translate.SubText

object SubtitleSample {
    // Sample pages for the current site's languages, given the ready models.
    fun pages(context: Context, ready: Set<String>): List<Pair<String, String?>> =
        MtSample.pages(ModelsSite.current(context).languages, ready)

    // The page's first line, plus its second line, if any, set right-to-left near the top.
    fun cues(context: Context, page: Pair<String, String?>): List<Cue> {
        // Both lines are tagged against the same language list, so a native name is marked on
        // either line.
        val languages = ModelsSite.current(context).languages
        return buildList {
            // The first line keeps default cue placement, at the bottom.
            add(Cue.Builder().setText(cuesTagged(languages, page.first)).build())
            page.second?.let {
                add(
                    Cue.Builder()
                        .setText(cuesTagged(languages, SubText.rightToLeft(it)))
                        .setTextAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLine(0.08f, Cue.LINE_TYPE_FRACTION)
                        .setLineAnchor(Cue.ANCHOR_TYPE_START)
                        // Flush right.
                        .setPosition(0.94f)
                        .setPositionAnchor(Cue.ANCHOR_TYPE_END)
                        .build(),
                )
            }
        }
    }

    // Tags every known language's native name in the cue with that language's locale.
    private fun cuesTagged(languages: List<MtLanguage>, s: String): SpannableStringBuilder =
        SpannableStringBuilder(s).also { span ->
            languages.forEach { language ->
                var i = s.indexOf(language.native)
                // An empty native name would match at every index and never advance, so it is
                // skipped.
                while (language.native.isNotEmpty() && i >= 0) {
                    tagLocale(span, i, i + language.native.length, language.code)
                    // Searches resume after the previous match, so overlapping repeats are not
                    // tagged twice.
                    i = s.indexOf(language.native, i + language.native.length)
                }
            }
        }
}
