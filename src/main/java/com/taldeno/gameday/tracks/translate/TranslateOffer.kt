package com.taldeno.gameday.tracks.translate

import com.taldeno.gameday.tracks.TrackInfo

/**
 * Whether to offer the on-device AI translation option for an item at all — and which English
 * track it would translate, or why it can't.
 *
 * Computed straight from the track list. The models translate text they can read, so a
 * picture-only English track can't be translated and we say so rather than silently omitting the
 * option.
 */
sealed interface TranslateOffer {
    /** Translatable. [english] is the English track to translate from (text-based). */
    data class From(val english: TrackInfo) : TranslateOffer

    /** There is English, but only as a picture track the on-device model can't read. */
    data object PicturesOnly : TranslateOffer

    /** The file has no English subtitle to translate from. */
    data object None : TranslateOffer

    /**
     * Tracks whose mime is not in PICTURE_TYPES are treated as text, so an unlisted picture codec
     * would count as readable.
     */
    companion object {
        // Picture subtitle codecs.
        val PICTURE_TYPES = setOf(
            "application/pgs",
            "application/vobsub",
            "application/dvbsubs",
        )

        /** True when [t] is a text track the model can read: neither closed captions nor pictures. */
        fun isText(t: TrackInfo): Boolean = !t.closedCaptions && t.mime !in PICTURE_TYPES

        /**
         * Classify from the text-subtitle list. Picks the best English track to translate from:
         * a real (non caption) English, preferring the main/full track over a forced
         * (foreign-dialogue) one and a non-SDH one.
         */
        fun of(text: List<TrackInfo>): TranslateOffer {
            // Unsupported tracks and closed captions never count as English here, so a file whose
            // only English is captions yields None, not PicturesOnly.
            val english = text.filter { it.supported && it.lang == "en" && !it.closedCaptions }
            if (english.isEmpty()) return None

            val readable = english.filter { isText(it) }
            // Non-empty English with no readable track means every English track is a picture
            // codec.
            if (readable.isEmpty()) return PicturesOnly

            // Kotlin sorts false before true, so each key puts the preferred value first:
            // non-forced, then main, then non-SDH. The sort is stable, so ties keep list order.
            // first() is safe because readable is non-empty here.
            val pick = readable
                .sortedWith(
                    compareBy(
                        { it.forced },         // full/main before a forced (foreign-dialogue) track
                        { !it.main },          // the default track first among equals
                        { it.sdh },            // plain before SDH
                    ),
                ).first()
            return From(pick)
        }
    }
}
