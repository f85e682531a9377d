package com.taldeno.gameday.tracks

/**
 * Guesses a subtitle's *content* language from its cue text.
 * Two passes over the joined cue text:
 *
 *  1. Script - the dominant non-Latin script is conclusive on its own.
 *  2. Stop words - for Latin-script files, pick the language whose
 *     common words dominate.  Deliberately high-margin: captions that
 *     aren't confidently one latin language stay untagged rather than
 *     guessed wrong.
 */
object SubLanguage {

    /** Minimum number of cues before any guess is made. */
    const val MIN_CUES = 8

    /** Letters required before a script verdict is trusted. */
    const val MIN_LETTERS = 80

    /** Words required before the stop-word pass is trusted. */
    const val MIN_WORDS = 40

    /** Top language's stop words must make up at least this share of all words. */
    const val MIN_SHARE = 0.18

    /** Top/runner-up stop-word hit ratio required - the anti-flip margin. */
    const val MARGIN = 1.5

    /**
     * Best-guess language code for the cue text, or null when there
     * isn't enough signal to commit.
     */
    fun detect(cues: List<String>): String? {
        // Fewer than MIN_CUES cues gives null before any text is scanned.
        if (cues.size < MIN_CUES) return null
        // Tags are replaced with a space, not removed, so words on either side of a tag stay
        // separate.
        val text = cues.joinToString("\n") { TAGS.replace(it, " ") }
        var letters = 0
        val counts = HashMap<Script, Int>()
        var i = 0
        while (i < text.length) {
            // Steps by code point so letters outside the BMP are counted once, not once per
            // surrogate half.
            val cp = Character.codePointAt(text, i)
            i += Character.charCount(cp)
            if (Character.isLetter(cp)) {
                letters++
                script(cp)?.let { s -> counts[s] = (counts[s] ?: 0) + 1 }
            }
        }
        // No letters at all means no signal, and it keeps the ratio tests below from passing on
        // zero counts.
        if (letters == 0) return null

        // Kana and hangul are pooled with Han so CJK text competes as one
        // script; byScript then tells Japanese, Korean and Chinese apart.
        val han = (counts[Script.HAN] ?: 0) +
            (counts[Script.KANA] ?: 0) + (counts[Script.HANGUL] ?: 0)
        // LATIN is in EAST_SCRIPTS, so it is dropped here and can never win the script pass. The
        // pooled HAN entry is always added, so the map is never empty.
        val withEast = counts.filterKeys { it !in EAST_SCRIPTS } + (Script.HAN to han)

        val (script, n) = withEast
            .maxByOrNull { it.value }
            ?.let { it.key to it.value }
            ?: (Script.LATIN to 0)

        // The winning script needs at least 80 letters and at least 60% of all letters. For
        // example, 130 Cyrillic letters out of 200 passes, and 110 out of 200 does not.
        return if (n >= MIN_LETTERS && n >= letters * 0.6) {
            byScript(script, text, counts)
        } else if ((counts[Script.LATIN] ?: 0) >= letters * 0.8) {
            byWords(text)
        } else {
            null
        }
    }

    private val TAGS = Regex("""\{\\[^}]*\}|<[^>]{1,40}>""")
    private val WORD = Regex("\\p{L}+")

    private enum class Script {
        LATIN, THAI, ARABIC, HAN, KANA, HANGUL, CYRILLIC, HEBREW, GREEK, DEVANAGARI,
    }

    private val EAST_SCRIPTS = setOf(Script.LATIN, Script.HAN, Script.KANA, Script.HANGUL)

    private fun script(cp: Int): Script? = when (cp) {
        in 0x41..0x5A, in 0x61..0x7A,
        in 0xC0..0x24F, in 0x1E00..0x1EFF -> Script.LATIN
        in 0x0E00..0x0E7F -> Script.THAI
        in 0x0600..0x06FF, in 0x0750..0x077F,
        in 0xFB50..0xFDFF, in 0xFE70..0xFEFF -> Script.ARABIC
        in 0x3040..0x30FF, in 0x31F0..0x31FF, in 0xFF66..0xFF9F -> Script.KANA
        in 0xAC00..0xD7AF, in 0x1100..0x11FF, in 0x3130..0x318F -> Script.HANGUL
        in 0x4E00..0x9FFF, in 0x3400..0x4DBF, in 0xF900..0xFAFF -> Script.HAN
        in 0x0400..0x04FF -> Script.CYRILLIC
        in 0x0590..0x05FF -> Script.HEBREW
        in 0x0370..0x03FF, in 0x1F00..0x1FFF -> Script.GREEK
        in 0x0900..0x097F -> Script.DEVANAGARI
        else -> null
    }

    /** Dominant non-Latin script -> its language. */
    private fun byScript(script: Script, text: String, counts: Map<Script, Int>): String? =
        when (script) {
            Script.THAI -> "th"
            Script.HEBREW -> "he"
            Script.GREEK -> "el"
            Script.DEVANAGARI -> "hi"
            Script.HAN -> {
                val kana = counts[Script.KANA] ?: 0
                val hangul = counts[Script.HANGUL] ?: 0
                val han = counts[Script.HAN] ?: 0
                when {
                    // Any kana at 10% or more of the CJK pool means Japanese. For example, 20 kana
                    // with 180 Han gives "ja", even though Han is the majority.
                    kana * 10 >= kana + han + hangul -> "ja"
                    hangul > han -> "ko"
                    else -> "zh"
                }
            }
            Script.ARABIC -> {
                // The ?: 1 fallback means a missing count is treated as 1 rather than 0.
                val arabic = counts[Script.ARABIC] ?: 1
                val urdu = text.count { it in URDU }
                val persian = text.count { it in PERSIAN }
                when {
                    // One marker letter per 100 Arabic-block letters is enough. Urdu is tested
                    // first, so it wins when both Urdu and Persian pass.
                    urdu * 100 >= arabic -> "ur"
                    persian * 100 >= arabic -> "fa"
                    else -> "ar"
                }
            }
            Script.CYRILLIC -> {
                val total = counts[Script.CYRILLIC] ?: 1
                val lower = text.lowercase()
                // The share is per mille of Cyrillic letters. A threshold of 5 means 0.5%, for
                // example 5 hits in 1000 letters. The tests run in order, and a Cyrillic text with
                // none of these markers stays untagged.
                fun share(chars: String) = lower.count { it in chars } * 1000 / total
                when {
                    share("ієїґ") >= 5 -> "uk"
                    share("ђћџљњј") >= 5 -> "sr"
                    share("ыэё") >= 5 -> "ru"
                    share("ъ") >= 5 -> "bg"
                    else -> null
                }
            }
            else -> null
        }

    private const val URDU = "\u0679\u0688\u0691\u06ba\u06d2\u06d3\u06be"
    private const val PERSIAN = "\u067e\u0686\u0698\u06af\u06a9"

    /** Latin-script: the language whose common words dominate, if any. */
    private fun byWords(text: String): String? {
        // Words are lowercased to match the lowercase stop-word sets.
        val words = WORD.findAll(text.lowercase()).map { it.value }.toList()
        if (words.size < MIN_WORDS) return null
        // Each language scores the fraction of all words found in its set, and the list is sorted
        // best first. It always has seven entries, so index 1 exists.
        val score = STOP_WORDS.mapValues { (_, lang) ->
            words.count { it in lang }.toDouble() / words.size
        }.entries.sortedByDescending { it.value }
        val top = score[0]
        val runnerUp = score[1].value
        // Both the absolute share and the margin must hold. With a top share of 0.25 and a
        // runner-up of 0.15, the top needs at least 0.225, so the guess is accepted. Against a
        // runner-up of 0.2 it would be rejected.
        return if (top.value < MIN_SHARE || top.value < runnerUp * MARGIN) null else top.key
    }

    /**
     * Splitting on single spaces leaves empty pieces where spaces repeat, and these are dropped.
     */
    private fun words(s: String) = s.split(' ').filter { it.isNotEmpty() }.toHashSet()

    // Common short words per language, scored by share of all words.
    private val STOP_WORDS: Map<String, Set<String>> = mapOf(
        "en" to words(
            "the and you to of it that what this my your we have be for with are " +
                "just not he she know do all get can they right there here yeah okay " +
                "ok like oh gonna but at if about got him her out up how why don " +
                "t m ll re ve i did would want think let one well now come look see " +
                "hey our us them been were who when where should could didn isn wasn " +
                "doesn won ain going from his their or an",
        ),
        "es" to words(
            "que de no el la es y en lo los un una por qué se me con para está te " +
                "mi si sí pero las del al como más bien eso esto aquí todo yo tu tú " +
                "estoy muy hay ya ahora cuando porque nada puedo tengo vamos señor " +
                "gracias él ella hacer quiero sabes le su eres son está estás algo",
        ),
        "fr" to words(
            "le la les de des et est je tu il vous pas que qui ne un une à ce ça " +
                "c j qu n d l en on pour mais avec sur mon moi toi nous oui non bien " +
                "suis ai avez fait être très tout rien où elle sont dans du au y " +
                "as es va vais veux sais peut cette ton ta",
        ),
        "de" to words(
            "der die das und ist ich du nicht sie es ein eine zu den mit was wir " +
                "mir mich dich ja nein auf für sind haben hast habe wie aber auch so " +
                "noch nur wenn dann hier da schon gut kann mein dein sein bin bist er " +
                "uns ihr dem des im von sich doch mal jetzt wird weiß",
        ),
        "it" to words(
            "che non di il è la e un una per mi ti si sono ho lo gli ma cosa come " +
                "questo quello bene sei hai io tu lei lui del della al alla con anche " +
                "ci se no sì più qui perché solo tutto ne va fatto essere molto grazie " +
                "allora dove chi l c dell po voglio",
        ),
        "pt" to words(
            "que não o de é você eu um uma os as do da em para com se me isso mas " +
                "está por no na muito bem aqui tem sim ele ela meu minha sou vou vai " +
                "ser foi nós só tudo nada agora como quando também então obrigado " +
                "estou fazer ao pra dos das",
        ),
        "nl" to words(
            "de het een en ik je is niet dat van wat die te zijn we hij ze er maar " +
                "op met voor hebben heb ben jij mij me mijn nu dan als nog hier daar " +
                "wel geen ja nee kan moet gaan zo al ook om naar dit wie waar goed " +
                "weet doen hoe jullie",
        ),
    )
}
