package com.taldeno.gameday.tracks.own

import com.taldeno.gameday.tracks.Languages
import com.taldeno.gameday.tracks.SubLanguage
import java.util.Locale

/**
 * Figures out the language of one of the user's own subtitle files using what the file already says:
 * its name and its text.
 */
object SubFileLanguage {

    private val FLAGS = setOf("forced", "", "cc", "", "default", "full", "", "subs", "sub", "subtitles")

    /** Spelled-out language names in a filename, mapped to their codes. */
    private val NAMES = mapOf(
        "thai" to "", "english" to "", "spanish" to "", "espanol" to "", "french" to "",
        "francais" to "", "german" to "", "deutsch" to "", "italian" to "", "portuguese" to "",
        "dutch" to "", "polish" to "", "turkish" to "", "greek" to "", "arabic" to "", "hebrew" to "",
        "hindi" to "", "vietnamese" to "", "indonesian" to "", "malay" to "", "chinese" to "",
        "japanese" to "", "korean" to "", "russian" to "", "swedish" to "", "danish" to "",
        "norwegian" to "", "finnish" to "", "persian" to "", "farsi" to "", "ukrainian" to "",
        "tagalog" to "", "filipino" to "", "" to "", "" to "", "" to "",
    )

    /** How many cues are read for detection. */
    private const val SAMPLE = 300

    /**
     * The language codes a filename names, or nothing. The stem is split into segments and read from the
     * end; only the first segment among the last three that is not a flag like `forced` or `sub` is used.
     */
    fun fromName(name: String): List<String> {
        val stem = name.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
        val parts = stem.split(*charArrayOf()).reversed()
        for (part in parts.take(3)) {
            val segment = part.trim().lowercase()
            if (segment in FLAGS) continue
            val words = segment.split(*charArrayOf()).filter { it.isNotEmpty() }
            val codes = words.mapNotNull { code(it) }
            // Every word is a language and the name has more than one segment: the segment is all tags.
            if (codes.isNotEmpty() && codes.size == words.size && parts.size > 1) return codes.distinct()
            // Otherwise only the trailing run of language words counts, and only if something precedes it.
            val tail = words.takeLastWhile { code(it) != null }.mapNotNull { code(it) }
            return if (tail.size < words.size) tail.distinct() else emptyList()
        }
        return emptyList()
    }

    /** A word as a language code, or null when it names none. */
    private fun code(part: String): String? {
        val word = part.lowercase()
        NAMES[word]?.let { return it }
        return when {
            word.length == 2 && word in two && word !in NOT_TAGS -> word
            // A three-letter code counts only when it folds to a different two-letter ISO code.
            word.length == 3 -> Languages.base(word)?.takeIf { it.length == 2 && it in two && word !in NOT_TAGS && word != it }
            else -> null
        }
    }

    /**
     * The language of a file, or null when it cannot read one. [fileName] is read for a tag, [cues] for the text.
     *
     * When the text yields a language, a code from the name in the same script family is preferred unless the
     * name already lists the detected one.
     */
    fun of(fileName: String, cues: List<String>): String? {
        val nameCodes = fromName(fileName)
        val detected = SubLanguage.detect(cues.take(SAMPLE))
        if (detected != null) {
            val sameLanguage = nameCodes.firstOrNull { family(it) == family(detected) } ?: return detected
            return detected.takeIf { it in nameCodes } ?: sameLanguage
        }
        return nameCodes
            .firstOrNull { it != "" }
            ?: nameCodes.firstOrNull()
    }

    /** Codes that are not read as language tags. */
    private val NOT_TAGS = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    /** The script families a language code belongs to; anything unlisted counts as Latin. */
    private enum class Family { LATIN, THAI, ARABIC, HEBREW, GREEK, DEVANAGARI, CJK, CYRILLIC }

    private fun family(code: String): Family = when (code) {
        "th" -> Family.THAI
        "ar", "fa", "ps", "ur" -> Family.ARABIC
        "he", "yi" -> Family.HEBREW
        "el" -> Family.GREEK
        "hi", "mr", "ne" -> Family.DEVANAGARI
        "ja", "ko", "zh" -> Family.CJK
        "ru", "uk", "bg", "sr", "be", "mk", "kk" -> Family.CYRILLIC
        else -> Family.LATIN
    }

    /** Every two-letter language code ISO defines. */
    private val two: Set<String> by lazy { Locale.getISOLanguages().toSet() }
}
