package com.taldeno.gameday.tracks

/**
 * Renders one-line labels for subtitle and audio tracks: a resolved language name plus the facets
 * worth showing (SDH, forced, closed captions, commentary, ...) and an optional free-text detail,
 * with fallbacks that guarantee a non-empty readable label for every track.
 */
object TrackLabels {

    /** Label for a single track. */
    fun label(t: TrackInfo): String =
        if (t.kind == TrackKind.TEXT) text(t) else audio(t, onlyAudioTrack = false)

    /**
     * Labels for a whole kind's tracks, index-aligned with [tracks]. When two or more tracks
     * render identically (same language + extra detail, e.g. both `eng` with no track name),
     * the codec is appended if it differs across all of them; otherwise each gets its position
     * within that group.
     */
    fun labels(tracks: List<TrackInfo>): List<String> {
        // A list of exactly one track passes onlyAudioTrack = true, so a lone track with no
        // language reads "Audio" instead of "Unknown language".
        val rendered = tracks.map { if (it.kind == TrackKind.TEXT) text(it) else audio(it, tracks.size == 1) }
        return rendered.mapIndexed { i, label ->
            val sameLabelIndices = rendered.indices.filter { rendered[it] == label }
            if (sameLabelIndices.size < 2) label
            else {
                val withCodec = sameLabelIndices.map { format(tracks[it].mime) }
                // The codec is used only when every member of the group has a distinct codec name.
                // For example, two "English" tracks with audio/ac3 and audio/eac3 become "English
                // · Dolby Digital" and "English · Dolby Digital Plus". Because eac3 and eac3-joc
                // share a name, such a pair falls back to numbering instead.
                if (format(tracks[i].mime) != null && withCodec.distinct().size == withCodec.size) {
                    "$label · ${format(tracks[i].mime)}"
                } else {
                    // Codec missing or shared -- fall back to an ordinal position among this group.
                    "$label · ${sameLabelIndices.indexOf(i) + 1}"
                }
            }
        }
    }

    private fun text(t: TrackInfo): String {
        // Without a usable language tag, fall back to the detected language when there is one.
        var name = Languages.name(t.language) ?: if (t.detected) Languages.name(t.detectedLanguage) else null
        val detail = extra(t)
        val facets = listOfNotNull(
            if (t.detected && name != null) "detected" else null,
            // Closed captions already imply SDH intent, so suppress the separate label.
            if (t.sdh && !t.closedCaptions) "SDH" else null,
            if (t.forced) "Forced" else null,
            if (t.commentary) "Commentary" else null,
        )
        if (name == null) {
            if (t.closedCaptions) {
                name = "Closed captions"
            } else if (detail != null) {
                // With no language, the free-text detail becomes the label, for example "Signs
                // (Forced)".
                val joined = facets.joinToString(", ").ifEmpty { null }
                return listOfNotNull(detail, joined?.let { "($it)" }).joinToString(" ")
            } else if (facets.isNotEmpty()) {
                // When there is neither a name nor detail, the facets alone form the label, for
                // example "SDH, Forced".
                return facets.joinToString(", ")
            } else {
                name = "Unknown language"
            }
        }
        // The facets are appended even when the name is the "Closed captions" or "Unknown
        // language" fallback.
        if (facets.isNotEmpty()) name = "$name (${facets.joinToString(", ")})"
        return if (detail != null) "$name · $detail" else name
    }

    private fun audio(t: TrackInfo, onlyAudioTrack: Boolean): String {
        var name = Languages.name(t.language)
        val detail = extra(t)
        val flag = if (t.commentary) "Commentary" else if (t.description) "Audio description" else null
        // The channel layout is only shown when there is no commentary/description flag.
        val spec = layout(t.channels)
        val pieces = listOfNotNull(
            name ?: when {
                // If there is no language but a commentary or description flag, the first piece is
                // dropped and only the flag shows.
                detail != null && flag == null -> detail
                name == null && flag == null -> if (onlyAudioTrack) "Audio" else "Unknown language"
                else -> null
            },
            if (flag == null) spec else null,
            flag,
            detail.takeIf { name != null && flag == null },
        )
        return pieces.joinToString(" · ")
    }

    /** Channel count as conventional shorthand; 9 to 64 channels read "<n> ch", other unmapped counts yield null. */
    fun layout(channels: Int): String? = when (channels) {
        1 -> "Mono"
        2 -> "Stereo"
        3 -> "2.1"
        6 -> "5.1"
        7 -> "6.1"
        8 -> "7.1"
        in 9..64 -> "$channels ch"
        else -> null
    }

    /** Short codec name for an audio/text MIME type, or null when it's unrecognised. */
    private fun format(mime: String?): String? = when (mime) {
        "audio/mp4a-latm" -> "AAC"
        "audio/ac3" -> "Dolby Digital"
        "audio/eac3" -> "Dolby Digital Plus"
        "audio/eac3-joc" -> "Dolby Digital Plus"
        "audio/true-hd" -> "Dolby TrueHD"
        "audio/ac4" -> "Dolby AC-4"
        "audio/vnd.dts", "audio/vnd.dts.hd;profile=lbr" -> "DTS"
        "audio/vnd.dts.uhd;profile=p2", "audio/vnd.dts.hd" -> "DTS"
        "audio/flac" -> "FLAC"
        "audio/opus" -> "Opus"
        "audio/mpeg" -> "MP3"
        "audio/raw" -> "PCM"
        "text/vtt" -> "WebVTT"
        "application/x-subrip" -> "SRT"
        "text/x-ssa" -> "SSA"
        "application/pgs" -> "PGS"
        "application/dvbsubs" -> "DVB"
        "application/vobsub" -> "VobSub"
        else -> null
    }

    /**
     * The lookarounds match whole tokens only, so "HI" is not removed from inside "Hindi".
     */
    private val NOISE = Regex(
        "(?<![\\p{L}\\p{N}])(" +
            "SDH|CC|HI|forced|full|complete|subtitles?|subs?|captions?|default|" +
            "hearing[ -]impaired|hard of hearing|for the deaf( and hard of hearing)?|deaf|commentary|" +
            "audio description|described|stereo|mono|surround|5\\.1|7\\.1|2\\.0|track \\d+|audio" +
            ")(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE,
    )

    /**
     * Free-text track name with every language word and noise token stripped, leaving any
     * extra detail; null when fewer than two letters or digits remain.
     */
    private fun extra(t: TrackInfo): String? {
        var s = t.label?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Longest first, so a full language name is removed before a shorter code it contains.
        val tokens = listOfNotNull(
            Languages.name(t.language), Languages.name(Languages.base(t.language)),
            Languages.nativeName(t.language), t.language, Languages.base(t.language),
            Languages.name(t.detectedLanguage), Languages.nativeName(t.detectedLanguage),
        ).sortedByDescending { it.length }
        for (token in tokens) {
            // Each language token is replaced with a space so that neighbouring words never join
            // together.
            s = Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(token) + "(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE).replace(s, " ")
        }
        s = NOISE.replace(s, " ")
        // Separators left behind after stripping are collapsed. For example, "English [SDH]" with
        // language eng ends up as empty text.
        s = s.replace(Regex("[()\\[\\]{}|·•,:;/_\\-–—.]+"), " ").replace(Regex("\\s+"), " ").trim()
        // A single leftover character such as "2" is treated as noise and gives null.
        return s.count { it.isLetterOrDigit() }.let { if (it >= 2) s else null }
    }
}

/**
 * The player's tracks line: the subtitle track that is on, "Off", or "none in this file"; null
 * while neither kind of track is known yet.
 */
fun tracksLine(text: List<TrackInfo>, audio: List<TrackInfo>): String? = when {
    text.isEmpty() && audio.isEmpty() -> null
    text.isEmpty() -> "Subtitles: none in this file"
    else -> "Subtitles: " + (text.firstOrNull { it.selected }?.let(TrackLabels::label) ?: "Off")
}
