/*
 * Holds the user-facing text for a translator popup, one nullable field per message, with only the
 * language's native name required. The companion builds instances. A code whose base is "th" gets
 * the shared THAI instance, which fills every field. Any other code gets an instance with just its
 * native name, so each message field is null and readers must handle that.
 */
package com.taldeno.gameday.tracks.translate

/** All translator-popup user-facing strings, localized. */
data class TranslateWords(
    val native: String,
    val works: String? = null,
    val checking: String? = null,
    val cant: String? = null,
    val watchIn: String? = null,
    val likely: String? = null,
    val newViewer: List<String>? = null,
    val explainerTitle: String? = null,
    val tileNeeds: String? = null,
    val tileLook: String? = null,
    val tileWait: String? = null,
    val gotIt: String? = null,
    val translating: String? = null,
    val sampleLine: String? = null,
) {
    companion object {
        /**
         * Lives on the companion rather than on instances, so it is the same for every language;
         * only THAI sets its own sampleLine, and other languages get null there.
         */
        const val SAMPLE_ENGLISH = "We walk the coast road."

        /**
         * The only instance here that fills every field, including two newViewer entries; its text
         * is written as Unicode escapes. The same object is returned for every code whose base is
         * "th".
         */
        val THAI = TranslateWords(
            native = "ไทย",
            works = "\u0e04\u0e33\u0e1a\u0e23\u0e23\u0e22\u0e32\u0e22\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22 \u0e41\u0e1b\u0e25\u0e1a\u0e19\u0e17\u0e35\u0e27\u0e35\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49",
            checking = "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a\u0e04\u0e33\u0e1a\u0e23\u0e23\u0e22\u0e32\u0e22\u2026",
            cant = "\u0e44\u0e21\u0e48\u0e21\u0e35\u0e04\u0e33\u0e1a\u0e23\u0e23\u0e22\u0e32\u0e22\u0e20\u0e32\u0e29\u0e32\u0e2d\u0e31\u0e07\u0e01\u0e24\u0e29\u0e43\u0e2b\u0e49\u0e41\u0e1b\u0e25",
            watchIn = "\u0e14\u0e39\u0e40\u0e1b\u0e47\u0e19\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22",
            likely = "\u0e19\u0e48\u0e32\u0e08\u0e30\u0e44\u0e14\u0e49",
            newViewer = listOf(
                "\u0e40\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e40\u0e1b\u0e34\u0e14\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a",
                "\u0e22\u0e34\u0e48\u0e07\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e14\u0e39\u0e21\u0e32\u0e01 \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e19\u0e35\u0e49\u0e01\u0e47\u0e22\u0e34\u0e48\u0e07\u0e40\u0e15\u0e47\u0e21",
            ),
            explainerTitle = "\u0e14\u0e39\u0e2b\u0e19\u0e31\u0e07\u0e41\u0e25\u0e30\u0e0b\u0e35\u0e23\u0e35\u0e2a\u0e4c\u0e40\u0e1b\u0e47\u0e19\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22",
            tileNeeds = "\u0e15\u0e49\u0e2d\u0e07\u0e21\u0e35\u0e04\u0e33\u0e1a\u0e23\u0e23\u0e22\u0e32\u0e22\u0e20\u0e32\u0e29\u0e32\u0e2d\u0e31\u0e07\u0e01\u0e24\u0e29\u0e43\u0e19\u0e44\u0e1f\u0e25\u0e4c",
            tileLook = "\u0e21\u0e2d\u0e07\u0e2b\u0e32",
            tileWait = "\u0e1a\u0e23\u0e23\u0e17\u0e31\u0e14\u0e41\u0e23\u0e01\u0e43\u0e0a\u0e49\u0e40\u0e27\u0e25\u0e32\u0e23\u0e32\u0e27 10 \u0e27\u0e34\u0e19\u0e32\u0e17\u0e35",
            gotIt = "\u0e40\u0e02\u0e49\u0e32\u0e43\u0e08\u0e41\u0e25\u0e49\u0e27",
            translating = "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e41\u0e1b\u0e25\u0e40\u0e1b\u0e47\u0e19\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22\u2026",
            sampleLine = "\u0e40\u0e23\u0e32\u0e40\u0e14\u0e34\u0e19\u0e44\u0e1b\u0e15\u0e32\u0e21\u0e16\u0e19\u0e19\u0e40\u0e25\u0e35\u0e22\u0e1a\u0e0a\u0e32\u0e22\u0e1d\u0e31\u0e48\u0e07",
        )

        /**
         * Forwards the language's code and native name to the string overload, so both paths
         * choose instances the same way.
         */
        fun of(lang: MtLanguage): TranslateWords = of(lang.code, lang.native)

        /**
         * For a code whose base is not "th", such as "xx" with a native name of "  ", ifBlank
         * falls back to the code, giving native = "xx" and every message field null.
         */
        fun of(code: String, native: String): TranslateWords =
            if (MtLanguage.baseOf(code) == "th") THAI else TranslateWords(native = native.ifBlank { code })
    }
}
