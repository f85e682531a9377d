package com.taldeno.gameday.ui

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks

import com.taldeno.gameday.tracks.TrackChoice
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackPrefs

import java.util.Locale

/** The Media3 half of track selection: translates a [TrackChoice] or language preferences
 *  into [TrackSelectionParameters]. */
object TrackParams {

    /** Parameters for one VOD title: the preferred audio/text languages, with overrides
     *  cleared so a fresh source starts on language rather than a stale track. */
    fun vod(
        p: TrackSelectionParameters,
        audioLang: String?,
        textLang: String?,
        /** Prefer captions that describe music and sound. */
        sdh: Boolean,
    ): TrackSelectionParameters =
        p.buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setPreferredAudioLanguage(audioLang)
            .setPreferredTextLanguage(textLang)
            // Only meaningful when a text language is preferred.
            .setPreferredTextRoleFlags(if (textLang != null && sdh) C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND else 0)
            .setSelectUndeterminedTextLanguage(false)
            .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

    /** Parameters for a live channel: text enabled, preferring the saved subtitle language,
     *  then the device language. */
    fun live(p: TrackSelectionParameters, prefs: TrackPrefs): TrackSelectionParameters {
        // The saved subtitle language comes first, then the device language. An empty device
        // language is dropped, and a duplicate is dropped when both are the same.
        val langs = listOfNotNull(
            prefs.subtitleLanguage,
            Locale.getDefault().language.ifEmpty { null },
        ).distinct()
        // Undetermined text tracks stay selectable, so a live stream that carries untagged
        // captions still shows them.
        return p.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setPreferredTextLanguages(*langs.toTypedArray())
            .setSelectUndeterminedTextLanguage(true)
            .build()
    }

    /** Apply a resolved [TrackChoice]: override audio with [choice]'s audio track, and
     *  override text with its text track, or disable text when it has none. */
    fun apply(
        p: TrackSelectionParameters,
        tracks: Tracks,
        choice: TrackChoice,
    ): TrackSelectionParameters {
        // Audio and text are each overridden only for their own type, so any other override in p
        // is kept.
        val b = p.buildUpon()

        // If the chosen audio track no longer maps to a current group, no override is set and the
        // existing audio selection stays.
        choice.audio?.let { a ->
            groupOf(tracks, a, C.TRACK_TYPE_AUDIO)?.let { g ->
                b.setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, a.index))
            }
        }

        val text = choice.text
        val g = text?.let { groupOf(tracks, it, C.TRACK_TYPE_TEXT) }
        // Choosing no text track is a request to turn captions off, which differs from a text
        // track that can no longer be found.
        if (text == null) {
            // Captions off: clear any override and disable text entirely.
            b.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else if (g != null) {
            // If the chosen text track's group is gone, nothing changes here, and the previous
            // text override and enablement stay as they were.
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, text.index))
        }
        return b.build()
    }

    /** The current [Tracks.Group] backing [t], or null if it's gone, of another type, or
     *  too short for [t]'s index. */
    private fun groupOf(tracks: Tracks, t: TrackInfo, type: Int): Tracks.Group? {
        // The group index is a position in the current Tracks, so it is checked again whenever the
        // tracks change.
        val g = tracks.groups.getOrNull(t.group) ?: return null
        return g.takeIf { it.type == type && t.index < g.length }
    }
}
