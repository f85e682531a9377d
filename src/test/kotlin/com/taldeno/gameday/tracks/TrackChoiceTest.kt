/*
 * Tests how audio and subtitle tracks are chosen from preferences and from a user pick, when a
 * choice already matches what the player has selected, and how tracks are labelled. The fixtures
 * are an English default audio track, a German one and an English commentary. The subtitles are
 * forced English, SDH English, plain English and German.
 */
package com.taldeno.gameday.tracks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackChoiceTest {
    private fun audio(i: Int, lang: String?, default: Boolean = false, label: String? = null, mime: String? = null) =
        TrackInfo(TrackKind.AUDIO, i, 0, lang, label, isDefault = default, mime = mime, id = "a$i")
    /**
     * Text track indices start at 10, apart from the audio's 0 to 2.
     */
    private fun text(i: Int, lang: String?, forced: Boolean = false, sdh: Boolean = false, selected: Boolean = false, mime: String? = null) =
        TrackInfo(TrackKind.TEXT, 10 + i, 0, lang, forcedFlag = forced, sdhRole = sdh, selected = selected, mime = mime, id = "t$i")

    private val audio = listOf(audio(0, "eng", default = true), audio(1, "ger"), audio(2, "eng", label = "Director's Commentary"))
    private val text = listOf(text(0, "en", forced = true), text(1, "en", sdh = true), text(2, "en"), text(3, "de"))

    @Test fun audioThenTextFollowPickPreferenceAndForcedRules() {
        val plain = TrackRules.choose(audio, text, TrackPrefs(), null)
        // With no language preference, the default audio wins.
        assertEquals("a0", plain.audio?.id)
        // No subtitle language: only the forced track in the audio's language comes on.
        assertEquals("t0", plain.text?.id)
        val german = TrackRules.choose(audio, text, TrackPrefs(subtitleLanguage = "de", audioLanguage = "de"), null)
        // "ger" on the audio track and "de" in the preferences match as one language.
        assertEquals("a1" to "t3", german.audio?.id to german.text?.id)
        // SDH preference decides between two English tracks.
        assertEquals("t1", TrackRules.choose(audio, text, TrackPrefs(subtitleLanguage = "en", sdh = true), null).text?.id)
        assertEquals("t2", TrackRules.choose(audio, text, TrackPrefs(subtitleLanguage = "en"), null).text?.id)
        // A pick overrides the preferences: text is off and German audio plays, though English
        // subtitles are preferred.
        val picked = TrackRules.choose(audio, text, TrackPrefs(subtitleLanguage = "en"), TrackPick(TrackKey.OFF, TrackKey.of(audio[1])))
        assertEquals("a1", picked.audio?.id)
        assertNull(picked.text)
        // There is no forced German track.
        assertNull(TrackRules.forcedFor(text, "de"))
    }

    @Test fun inPlaceOnlyWhenTheChosenTracksAreTheSelectedOnes() {
        // Only t2 is marked selected.
        val on = text.map { it.copy(selected = it.id == "t2") }
        assertTrue(TrackRules.inPlace(TrackChoice(null, on[2]), audio.take(1), on))
        // Choosing no subtitles while t2 is on counts as a change.
        assertFalse(TrackRules.inPlace(TrackChoice(null, null), audio.take(1), on))
        // Nothing is selected, so choosing a1 counts as a change.
        assertFalse(TrackRules.inPlace(TrackChoice(audio[1], null), audio, text))
    }

    @Test fun labelsNameLanguageFacetsAndTellTwinsApart() {
        assertEquals("de", Languages.base("ger"))
        // A track's label is added to its language after a middle dot.
        assertEquals(listOf("English", "German", "English · Commentary"), TrackLabels.labels(audio))
        assertEquals(listOf("English (Forced)", "English (SDH)", "English", "German"), TrackLabels.labels(text))
        val twins = listOf(text(0, "en", mime = "text/vtt"), text(1, "en", mime = "application/x-subrip"))
        // Two tracks with the same language and facets are told apart by subtitle format.
        assertEquals(listOf("English · WebVTT", "English · SRT"), TrackLabels.labels(twins))
        assertEquals("5.1", TrackLabels.layout(6))
        assertEquals("Subtitles: English", tracksLine(listOf(text(2, "en", selected = true)), audio))
        assertEquals("Subtitles: none in this file", tracksLine(emptyList(), audio))
        // With no tracks at all, there is no line.
        assertNull(tracksLine(emptyList(), emptyList()))
    }
}
