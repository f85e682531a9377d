/*
 * Turns raw VOD listing entries into tagged copies, groups the copies of one work into titles, and
 * picks which copy of a title to play. `category` reads a category name into language, quality and
 * special flags. `copy` combines that with the entry's own prefix tags, trailing tags and edition
 * suffix into a `VodCopy` carrying a normalised name and a year. `titles` maps each category's
 * item list through `copy`, optionally reusing a `CopyCache` keyed by list identity, and passes
 * every copy to `merge`, which groups by tmdb id, year span and sequel numbers before falling back
 * to name-and-year keys. `pick`, `stepDown` and `fallback` then rank a title's slots by language,
 * CAM status, quality and variant.
 */
package com.taldeno.gameday.data

import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.NamingProfile
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/**
 * Reads language, quality and variant tags from VOD entry names and merges
 * the copies of one work into titles.
 */
object VodVersions {
    /**
     * `BRACKETED` and `SEPARATED` feed `prefixTags`, which reads group 1 of whichever matches,
     * trying the bracketed form first; `TAIL` group 1 is read by `copy`, and `RANK` and
     * `NOT_LETTERS` only strip text.
     */
    private val BRACKETED = Regex("")
    private val SEPARATED = Regex("")
    private val TAIL = Regex("")
    private val RANK = Regex("")
    private val NOT_LETTERS = Regex("")

    /**
     * A null field means the category name gave no answer, so `copy` falls through to its own
     * defaults.
     */
    class CategoryInfo(val lang: Lang?, val quality: Quality?, val special: Boolean)

    /**
     * One decoded reading of a listing entry's prefix tags. [lang] stays
     * null when the prefix doesn't speak up, letting the category's word
     * decide instead.
     */
    private class Tags(
        val lang: Lang?,
        val quality: Quality?,
        val special: Boolean,
        val variant: String?,
        val everyday: Boolean,
    )

    /**
     * Language is taken from the first source that answers: prefix tags, then the first language
     * word, then a non-Latin script, then a standalone multi word, then the caller's `english`
     * test, else null. Quality comes from prefix tags, then quality words. The special flag is set
     * by either source.
     */
    fun category(name: String, english: (String) -> Boolean): CategoryInfo {
        val n = Text.norm(name)
        val tags = prefixTags(name)
        val lang =
            tags?.lang
                ?: languageWord(n)
                ?: script(name)
                ?: when {
                    // A multi word followed by sub or subs marks subtitles, not several audio
                    // tracks, so that case falls on to the `english` test.
                    n.contains(" multi ") && !n.contains(" multi subs ") && !n.contains(" multi sub ") -> Lang.MULTI
                    english(name) -> Lang.ENGLISH
                    else -> null
                }
        val quality = tags?.quality ?: qualityWords(n)
        val special = tags?.special == true || specialWords(n)
        return CategoryInfo(lang, quality, special)
    }

    /**
     * Builds one copy in stages: it peels trailing tags, strips the rank pattern, splits off an
     * edition suffix, then resolves language, quality and variant from prefix tags, tail tags and
     * the category, in that order of precedence.
     */
    fun copy(item: VodItem, category: CategoryInfo?): VodCopy {
        val tags = prefixTags(item.name)
        // This one flag both chooses the `rickTitle` path and chooses `asciiNorm` over `Text.norm`
        // further down.
        val ascii = item.name.all { it.code < 128 }
        // Under the RICK profile, pure-ASCII names are cleaned from the raw name rather than taken
        // from `item.title`.
        val base =
            if (ascii && ActiveProfile.current.kind == NamingProfile.Kind.RICK) {
                rickTitle(item.name)
            } else {
                item.title
            }
        var text = base
        var quality: Quality? = null
        var lang: Lang? = null
        var unknownTag = false
        // Peel bracketed tags off the end of the title one at a time.
        while (true) {
            // Each pass reads the last tag and then cuts it away. Tags are therefore read from the
            // end inwards, and the loop stops once `TAIL` no longer matches. Parenthesised tags
            // are removed without being read.
            val m = TAIL.find(text) ?: break
            val g = m.groupValues[1].uppercase()
            if (!g.startsWith("(")) {
                when {
                    g.startsWith("[") -> {
                        val (tagQuality, tagLang) = bracketTags(Text.norm(g))
                        if (tagQuality != null) quality = tagQuality
                        if (tagLang != null) lang = tagLang
                    }
                    g in UHD_WORDS -> quality = Quality.UHD
                    // HD only fills an empty slot, so a UHD or SD tag anywhere in the tail wins
                    // over HD, whatever their order.
                    g in HD_WORDS -> if (quality == null) quality = Quality.HD
                    g in SD_WORDS -> quality = Quality.SD
                    g == "VOSTFR" || g == "VOST" -> lang = Lang("", true)
                    // A MULTI tag that also contains SUB leaves the language as it was.
                    g.startsWith("MULTI") -> if (!g.contains("SUB")) lang = Lang.MULTI
                    else -> unknownTag = true
                }
            }
            // The text becomes everything before the matched tag, so the next pass sees the new
            // end.
            text = text.substring(0, m.range.first).trimEnd(*charArrayOf())
        }
        // The rank pattern is dropped only when something non-blank remains, so a title made up
        // entirely of that pattern keeps its text.
        val stripped = RANK.replace(text, "")
        if (stripped.isNotBlank()) text = stripped
        // This snapshot is taken after tags and rank are removed but before the edition split. It
        // becomes the copy's display name, which therefore keeps its edition words.
        val viaAda = text
        var variant: String? = null
        // A match starting at index 0 is ignored, because cutting there would leave no title. For
        // example, in "Blade Runner - The Final Cut" the match starts at index 12; the text
        // becomes "Blade Runner" and "Final Cut" goes to `variantLabel`.
        val edition = VARIANT.find(text)?.takeIf { it.range.first > 0 }
        if (edition != null) {
            text = viaAda.substring(0, edition.range.first).trimEnd(*charArrayOf())
            variant = variantLabel(edition.groupValues[1])
        }
        // An edition suffix in the title outranks a variant word in the prefix.
        variant = variant ?: tags?.variant
        // Language precedence is prefix tag, then tail tag, then category, and `Lang.UNKNOWN` when
        // none of them answers.
        lang = tags?.lang ?: lang ?: category?.lang ?: Lang.UNKNOWN
        // An everyday-word prefix language yields to an English or multi-language category.
        if (tags?.lang != null && tags.everyday &&
            (category?.lang == Lang.ENGLISH || category?.lang == Lang.MULTI)
        ) {
            lang = category.lang
        }
        // Quality follows the same order, and a copy with no quality hint at all counts as HD.
        quality = tags?.quality ?: quality ?: category?.quality ?: Quality.HD
        // A "(19xx)" or "(20xx)" in the name wins. Otherwise the first four characters of the
        // release date are used, but only when they match `YEAR` whole.
        val year = nameYear(item.name) ?: item.released?.take(4)?.takeIf { it.matches(YEAR) }
        val norm = if (ascii) asciiNorm(text) else Text.norm(text).trim()
        return VodCopy(
            item = item,
            lang = lang,
            quality = quality,
            variant = variant,
            special = tags?.special == true || unknownTag || category?.special == true,
            name = viaAda.ifBlank { base },
            norm = norm.ifEmpty { NOT_LETTERS.replace(text.lowercase(), " ").trim() }.ifEmpty { Text.norm(base).trim() },
            year = year,
        )
    }

    /**
     * Strips the profile's prefix and quality tail from a raw entry name;
     * falls back to the name when nothing remains.
     */
    private val RICK_PREFIX = Regex("")
    private val RICK_TAIL = Regex("")
    private val SPACES = Regex("")

    /**
     * Spaces are collapsed first, so the prefix and tail patterns only ever see single spaces. If
     * stripping empties the name, the untouched original name is returned.
     */
    internal fun rickTitle(name: String): String {
        val spaced = SPACES.replace(name, " ").trim()
        val unprefixed = RICK_PREFIX.replace(spaced, "")
        val stripped = RICK_TAIL.replace(unprefixed, "").trim()
        return stripped.ifEmpty { name }
    }

    /**
     * Checked with `matches`, so the whole four-character slice must fit the pattern.
     */
    private val YEAR = Regex("")

    // Last "(19xx)" or "(20xx)" in the name.
    internal fun nameYear(name: String): String? {
        // Scans the opening parentheses from the right, so the last qualifying year wins: "Dune
        // (1984) (2021)" yields 2021.
        var idx = name.lastIndexOf('(')
        while (idx >= 0) {
            // Position idx+5 must exist and hold ')', the two characters after '(' must be 19 or
            // 20, and positions idx+3 and idx+4 must be ASCII digits.
            if (idx + 5 < name.length && name[idx + 5] == ')' &&
                (name.startsWith("19", idx + 1) || name.startsWith("20", idx + 1)) &&
                name[idx + 3].isAsciiDigit() && name[idx + 4].isAsciiDigit()
            ) {
                return name.substring(idx + 1, idx + 5)
            }
            // Stops once the parenthesis at position 0 has been checked.
            idx = if (idx == 0) -1 else name.lastIndexOf('(', idx - 1)
        }
        return null
    }

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

    /**
     * Lowercases ASCII letters and digits, drops apostrophes, spells `&`
     * as `and`, and turns every other character into a single word break.
     */
    internal fun asciiNorm(s: String): String {
        // Extra capacity leaves room for `&` growing into " and ".
        val b = StringBuilder(s.length + 8)
        // A break is held pending and only written before the next kept character. As a result,
        // separators collapse to one space and the output never starts or ends with one. For
        // example, "Tom & Jerry!" becomes "tom and jerry".
        var spaced = false
        fun word(c: Char) {
            if (spaced && b.isNotEmpty()) b.append(' ')
            spaced = false
            b.append(c)
        }
        for (i in s.indices) {
            val c = s[i]
            when {
                c in 'a'..'z' || c in '0'..'9' -> word(c)
                c in 'A'..'Z' -> word(c + ('a' - 'A'))
                // Apostrophes vanish without a break, so "Don't" becomes "dont".
                c == '\'' -> {}
                c == '&' -> {
                    spaced = true
                    "and".forEach { word(it) }
                    spaced = true
                }
                else -> spaced = true
            }
        }
        return b.toString()
    }

    /**
     * Reads language, quality, special and variant tags from a bracketed
     * or dash-separated prefix of the entry name; null when the prefix
     * says nothing of the kind.
     */
    private fun prefixTags(name: String): Tags? {
        val bracketed = BRACKETED.find(name)
        // Returns null when neither the bracketed nor the dash-separated form matches.
        val tag = bracketed?.groupValues?.get(1) ?: SEPARATED.find(name)?.groupValues?.get(1) ?: return null
        val bracket = bracketed != null
        val words = tag.uppercase().split(*charArrayOf()).filter { it.isNotEmpty() }
        var lang: Lang? = null
        var quality: Quality? = null
        var special = false
        var variant: String? = null
        var everyday = false
        for (i in words.indices) {
            val word = words[i]
            val known = if (lang == null) TOKEN_LANG[word] else null
            when {
                word in UHD_WORDS -> quality = Quality.UHD
                word in HD_WORDS -> if (quality == null) quality = Quality.HD
                word in SD_WORDS -> quality = Quality.SD
                word in SPECIAL_TAGS -> special = true
                word == "" || word == "" -> variant = ""
                word == "" -> variant = ""
                // Marks an already-read language as subtitled. A sub tag that comes before any
                // language token changes nothing.
                word in SUB_TAGS -> if (lang != null && lang.code != "") lang = lang.copy(subs = true)
                // VOSTFR and MULTI only apply while no language has been read, so the first
                // language-like word wins.
                word == "VOSTFR" -> if (lang == null) lang = Lang("", true)
                word == "MULTI" -> if (lang == null) lang = Lang.MULTI
                // Only the first language token counts; later ones are not looked up.
                known != null -> {
                    // For one particular code, the following word refines it when that word is in
                    // `INDIAN`; otherwise the token's own code stands.
                    val code = if (known == "") INDIAN[words.getOrNull(i + 1)] ?: known else known
                    lang = Lang(code)
                    // Set only for a dash-separated prefix. `copy` uses it to let an English or
                    // multi-language category override the language.
                    everyday = !bracket && word in EVERYDAY
                }
            }
        }
        // A prefix that only set `everyday`, or matched nothing, counts as no tags at all.
        if (lang == null && quality == null && !special && variant == null) return null
        return Tags(lang, quality, special, variant, everyday)
    }

    // Quality and language read from a bracketed tail tag.
    private fun bracketTags(n: String): Pair<Quality?, Lang?> {
        val quality = qualityWords(n)
        val lang =
            when {
                n.contains(" vostfr ") -> Lang("", true)
                n.contains(" multi ") && !n.contains(" sub") -> Lang.MULTI
                else -> null
            }
        return quality to lang
    }

    // First language word found in the normalised name.
    private fun languageWord(norm: String): Lang? = LANGUAGE_WORDS.firstOrNull { norm.contains(it.first) }?.second?.let { Lang(it) }

    /** Language announced by a non-Latin script in the name. */
    private fun script(name: String): Lang? =
        when {
            // Scripts are tried in this order, and the first one found in the name decides.
            ARABIC.containsMatchIn(name) -> Lang("")
            HEBREW.containsMatchIn(name) -> Lang("")
            GREEK.containsMatchIn(name) -> Lang("")
            CYRILLIC.containsMatchIn(name) -> Lang("")
            else -> null
        }

    private val ARABIC = Regex("")
    private val HEBREW = Regex("")
    private val GREEK = Regex("")
    private val CYRILLIC = Regex("")

    /**
     * UHD words are tested first, so a name holding both a UHD and an HD word counts as UHD. The
     * set entries are lowercased and space-padded so they match whole words in normalised text.
     */
    private fun qualityWords(n: String): Quality? =
        when {
            UHD_WORDS.any { n.contains(" ${it.lowercase()} ") } -> Quality.UHD
            n.contains("") || n.contains("") || n.contains(" bluray ") ||
                n.contains("") || n.contains("") || n.contains("") -> Quality.HD
            n.contains("") || n.contains("") || n.contains("") -> Quality.SD
            else -> null
        }

    private fun specialWords(n: String): Boolean =
        n.contains("") || n.contains("") || n.contains(" dolby ") ||
            n.contains(" hevc ") || n.contains("")

    /**
     * Maps the phrase captured by `VARIANT` to a display label; the first matching check wins. A
     * captured phrase that matches none of the checks, such as "special edition", gets the default
     * label.
     */
    private fun variantLabel(raw: String): String {
        val n = Text.norm(raw)
        return when {
            n.contains(" extended ") -> "Extended"
            n.contains(" director") -> "Director's Cut"
            n.contains(" unrated ") || n.contains(" uncut ") -> "Unrated"
            n.contains(" theatrical ") -> "Theatrical"
            n.contains(" imax ") -> "IMAX"
            n.contains(" remastered ") -> "Remastered"
            n.contains("") -> ""
            n.contains("") || n.contains("") || n.contains("") || n.contains(" camrip ") -> ""
            n.contains(" final cut ") -> "Final Cut"
            else -> "Special Edition"
        }
    }

    /**
     * These sets are compared against uppercased words in `copy` and `prefixTags`; `qualityWords`
     * lowercases the UHD entries itself.
     */
    private val UHD_WORDS = setOf("", "", "", "")
    private val HD_WORDS = setOf("", "", "", "")
    private val SD_WORDS = setOf("", "", "")
    private val SPECIAL_TAGS = setOf("", "", "", "", "", "", "", "")
    private val SUB_TAGS = setOf("", "SUB", "SUBS", "", "VOST")

    /**
     * The pattern is anchored at the end of the text and needs at least one space, dash, colon,
     * parenthesis or bracket before the phrase. An optional "the" and an optional closing bracket
     * are allowed. Group 1 holds the edition phrase, matched case-insensitively.
     */
    private val VARIANT = Regex("""[\s\-:(\[]+(?:(?i:the)\s+)?((?i:extended(?: edition| cut| version)?|director'?s cut|unrated(?: cut| edition)?|uncut|theatrical(?: cut)?|imax(?: edition)?|remastered|3d|hd-?cam|camrip|\(cam\)|\[cam]|final cut|special edition))[)\]]?\s*$""")

    // Variant labels the slot rankings compare against.
    private const val VARIANT_FULL = ""
    private const val VARIANT_UNRATED = ""
    private const val VARIANT_CAM = ""
    /**
     * Group 1 is taken by `numbers` as a season number.
     */
    private val SEASON = Regex("")

    // Prefix token -> language code.
    private val TOKEN_LANG: Map<String, String> =
        buildMap {
            // Uses `put`, so a token listed under two languages keeps the later one.
            fun add(lang: String, vararg tokens: String) {
                for (token in tokens) put(token, lang)
            }
            add("", "", "", "", "", "", "")
            add("", "", "", "", "", "")
            add("", "")
            add("", "", "", "")
            add("", "", "", "")
            add("", "", "LAT")
            add("", "", "")
            add("", "", "", "")
            add("", "", "", "")
            add("", "", "", "")
            add("", "", "", "PER")
            add("", "", "")
            add("NORDIC", "")
            add("", "", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "")
            add("", "", "")
            add("", "", "")
            add("", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "", "")
            add("", "")
            add("", "")
        }

    // Language tokens that are also everyday words; trusted only inside brackets.
    private val EVERYDAY =
        setOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )

    /**
     * Looked up on the word after a language token, to refine that token's code.
     */
    private val INDIAN =
        mapOf(
            "" to "",
            "" to "",
            "" to "",
            "" to "",
            "MM" to "",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
        )

    /**
     * Searched in list order, and the first key found in the normalised name wins, so earlier
     * entries take priority. Keys are space-padded to match whole words.
     */
    private val LANGUAGE_WORDS: List<Pair<String, String>> =
        listOf(
            " germany " to "",
            " german " to "",
            " deutsch " to "",
            "" to "",
            " france " to "",
            " french " to "",
            " quebec " to "",
            " italy " to "",
            " italian " to "",
            " espana " to "",
            " spanish " to "",
            " latino " to "",
            " nordic " to "NORDIC",
            " svensk " to "",
            " svenska " to "",
            " dansk " to "",
            " danske " to "",
            " norsk " to "",
            " norge " to "",
            " suomi " to "",
            " suomen " to "",
            " islands " to "",
            " turkish " to "",
            "" to "",
            " greece " to "",
            " greek " to "",
            " hindi " to "",
            " india " to "",
            " indian " to "",
            " persian " to "",
            " kurdish " to "",
            " hebrew " to "",
            " romanian " to "",
            "" to "",
            " hungary " to "",
            " russain " to "",
            " russian " to "",
            " polska " to "",
            " polish " to "",
            " netherlands " to "",
            " videoland " to "",
            "" to "",
            " dutch " to "",
            " malta " to "",
            " albania " to "",
            " pakistan " to "",
            " philippines " to "",
            " china " to "",
            " portuguese " to "",
            " arabic " to "",
            " arabia " to "",
            "" to "",
            " mena " to "",
            " somalia " to "",
            " vostfr " to "",
        )

    // Roman numerals read as sequel numbers.
    private val ROMAN = mapOf("ii" to "2", "iii" to "3", "" to "4", "" to "5", "" to "6", "" to "7", "" to "8", "" to "9")

    /**
     * Remembers the result of `copy` for each item list by reference identity, so only the same
     * list instance hits, not an equal one. Every method locks the cache.
     */
    class CopyCache {
        private val map = IdentityHashMap<List<VodItem>, List<VodCopy>>()

        @Synchronized
        fun get(list: List<VodItem>) = map[list]

        @Synchronized
        fun put(
            list: List<VodItem>,
            copies: List<VodCopy>,
        ) {
            map[list] = copies
        }

        @Synchronized
        fun keep(lists: List<List<VodItem>>) {
            // An identity set makes `retainAll` compare by reference, in step with the map's keys.
            val kept = Collections.newSetFromMap(IdentityHashMap<List<VodItem>, Boolean>())
            kept.addAll(lists)
            map.keys.retainAll(kept)
        }

        @Synchronized
        fun clear() = map.clear()
    }

    /**
     * On a cache hit, both `category` and `copy` are skipped for that list. Every category's
     * copies are merged together into one result.
     */
    fun titles(
        kind: VodKind,
        lists: List<Pair<VodCategory, List<VodItem>>>,
        english: (String) -> Boolean,
        cache: CopyCache? = null,
    ): List<VodTitle> {
        val copies = ArrayList<VodCopy>(lists.sumOf { it.second.size })
        for ((cat, list) in lists) {
            val cached = cache?.get(list)
            val mapped =
                cached ?: run {
                    val cat0 = category(cat.name, english)
                    list.map { copy(it, cat0) }
                }
            cache?.put(list, mapped)
            copies += mapped
        }
        // Drops cached lists that are absent from this call, so the cache only holds the current
        // lists.
        cache?.keep(lists.map { it.second })
        return merge(kind, copies)
    }

    /**
     * Groups copies into titles: copies sharing a tmdb id are split by year
     * and sequel numbers; the rest join a single matching group or group by
     * normalised name and year.
     */
    fun merge(
        kind: VodKind,
        copies: List<VodCopy>,
    ): List<VodTitle> {
        val keyed = ArrayList<Pair<String, MutableList<VodCopy>>>()
        val loose = ArrayList<VodCopy>()
        val byTmdb = LinkedHashMap<String, MutableList<VodCopy>>()
        // Keeps the first copy of each item id, so the same item listed in several categories is
        // counted once.
        for (copy in copies.distinctBy { it.item.id }) {
            val tmdb = copy.item.tmdb
            if (tmdb == null) {
                loose.add(copy)
            } else {
                byTmdb.getOrPut(tmdb) { ArrayList() } += copy
            }
        }
        val keyIdx = HashMap<String, MutableList<Int>>() // norm -> indices into keyed
        for ((tmdb, group) in byTmdb) {
            // Each year span is checked for sequels, and any copies split off rejoin the loose
            // pool for name matching.
            splitByYear(group).forEachIndexed { n, span ->
                val (core, stray) = sequelGuard(span)
                loose += stray
                if (core.isNotEmpty()) {
                    val year = core.firstNotNullOfOrNull { it.year }
                    // The first span keeps the bare tmdb id. Later spans add their first year, or
                    // the span index when undated. For example, spans 1999 and 2011 of id 550 give
                    // keys "550" and "550:2011".
                    val key = if (n == 0) "$tmdb" else "$tmdb:${year ?: n}"
                    keyed.add(key to core.toMutableList())
                    // Every distinct norm in the group points back to this group's position.
                    core.mapTo(HashSet()) { it.norm }.forEach { keyIdx.getOrPut(it) { ArrayList(1) } += keyed.size - 1 }
                }
            }
        }
        // Pairs of norm and category that occur more than once among undated loose copies.
        val loneNorm = loose.filter { it.year == null }.groupingBy { it.norm to it.item.categoryId }.eachCount().filterValues { it > 1 }.keys
        // Undated copies repeated in one category stay apart; the others join
        // the one keyed group sharing their norm (and year, when they have one).
        val plain = LinkedHashMap<String, MutableList<VodCopy>>()
        loose
            .forEach {
                if (it.year == null && (it.norm to it.item.categoryId) in loneNorm) {
                    // Each such copy becomes its own group, keyed by its item id.
                    keyed.add(it.norm + "|#${it.item.id}" to mutableListOf(it))
                } else {
                    // Candidates are keyed groups with the same norm that, for a dated copy, also
                    // hold that year. Exactly one candidate must remain.
                    val unique =
                        keyIdx[it.norm]
                            ?.filter { i -> it.year == null || keyed[i].second.any { c -> c.year == it.year } }
                            ?.singleOrNull()
                    // An undated copy only joins a group spanning at most one year.
                    if (unique != null &&
                        (it.year != null || keyed[unique].second.mapNotNullTo(HashSet()) { c -> c.year }.size <= 1)
                    ) {
                        keyed[unique].second += it
                    } else {
                        // Undated copies get keys ending in "|", which the following pass looks
                        // for.
                        plain.getOrPut("${it.norm}|${it.year ?: ""}") { ArrayList() } += it
                    }
                }
            }
        // An undated plain group joins the single dated plain group or the
        // single keyed group of its norm, but only when exactly one of them exists.
        val byBase = plain.keys.filterNot { it.endsWith("|") }.groupBy { it.substringBeforeLast('|') }
        // The keys are collected into a list first, so removing entries from `plain` inside the
        // loop doesn't disturb the iteration.
        for (k in plain.keys.filter { it.endsWith("|") }) {
            val base = k.dropLast(1)
            val dated = byBase[base]?.singleOrNull()
            // For example, with "alien|" and "alien|1979" in `plain` and no keyed "alien", the
            // undated copies join "alien|1979".
            val yearless = keyIdx[base]?.singleOrNull()
            if (dated != null && yearless == null) {
                plain.getValue(dated).addAll(plain.remove(k)!!)
            } else if (yearless != null && dated == null) {
                val years = keyed[yearless].second.mapNotNullTo(HashSet()) { c -> c.year }
                if (years.size <= 1) {
                    keyed[yearless].second.addAll(plain.remove(k)!!)
                }
            }
        }
        // Leftover name groups follow the keyed groups, in insertion order.
        for (p in plain) keyed.add(p.key to p.value)
        val used = HashSet<String>(keyed.size * 2)
        return keyed.map { (key, list) ->
            var k = key
            var n = 2
            // A repeated key gets "#2", then "#3", and so on, so every title key is distinct.
            while (!used.add(k)) k = "$key#${n++}"
            VodTitle(k, kind, list)
        }
    }

    /**
     * Splits a group spanning several years into runs around the most
     * common year (within one year either side); undated copies go with
     * the first run.
     */
    private fun splitByYear(group: List<VodCopy>): List<List<VodCopy>> {
        // Years that don't parse as integers count as undated. With at most one distinct year, the
        // group stays whole.
        val years = group.mapNotNull { it.year?.toIntOrNull() }
        if (years.toSet().size <= 1) return listOf(group)
        val waves = ArrayList<List<VodCopy>>()
        var rest = group
        var undated = true
        while (rest.isNotEmpty()) {
            val ys = rest.mapNotNull { it.year?.toIntOrNull() }
            if (ys.isEmpty()) {
                waves += rest
                break
            }
            // The most frequent year wins, and ties go to the earliest. For years 2001, 2001, 2002
            // and 2010, the first wave is the 2001 and 2002 copies plus the undated ones; 2010
            // forms the next wave.
            val dominant = ys.groupingBy { it }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key })).first().key
            val (inSpan, outside) =
                rest.partition {
                    val y = it.year?.toIntOrNull()
                    // Undated copies only join the first wave.
                    y == null && undated || y != null && abs(y - dominant) <= 1
                }
            waves += inSpan
            rest = outside
            undated = false
        }
        return waves
    }

    /**
     * The most common normalised name leads; a copy stays when it repeats
     * the lead or carries the same number fragments, the rest are split off.
     */
    private fun sequelGuard(list: List<VodCopy>): Pair<List<VodCopy>, List<VodCopy>> {
        // Lists of fewer than two copies pass through unchanged.
        if (list.size < 2) return list to emptyList()
        val lead = list.groupingBy { it.norm }.eachCount().maxByOrNull { it.value }!!.key
        val with = numbers(lead)
        // For example, with lead "rocky" (no numbers), "rocky ii" carries {2} and is split off.
        // Differently named copies that carry no numbers stay in.
        val (core, stray) = list.partition { it.norm == lead || numbers(it.norm) == with }
        return core to stray
    }

    /**
     * Collects Roman numerals, one- or two-digit tokens with leading zeros dropped, and season
     * numbers. "saw 03" and "saw iii" both give {3}, so they compare equal.
     */
    private fun numbers(norm: String): Set<String> {
        val parts = HashSet<String>()
        norm.split(*charArrayOf()).forEach { token ->
            val n =
                ROMAN[token]
                    ?: token.takeIf { t -> t.length <= 2 && t.all { it.isDigit() } }?.trimStart('0')
                    ?: SEASON.matchEntire(token)?.groupValues?.get(1)?.trimStart('0')
            if (n != null) parts += n
        }
        return parts
    }

    /** Picks the copy to play: the remembered slot if present, else the best-ranked one. */
    fun pick(
        title: VodTitle,
        prefs: VersionPrefs,
        remembered: SlotKey? = null,
    ): VodCopy {
        // The exact remembered slot wins outright. Failing that, the best slot in the remembered
        // language is used before the general ranking.
        if (remembered != null) {
            title.slots.find { it.key == remembered }?.let { return it.primary }
            // Otherwise the best slot in the remembered language.
            title.slots
                .filter { it.key.lang == remembered.lang }
                .minWithOrNull(compareBy({ camRank(it.key) }, { qualityRank(it.key.quality, prefs.quality) }, { variantRank(it.key.variant) }))
                ?.let { return it.primary }
        }
        // Slots are ordered by language preference, then non-CAM before CAM, then quality fit,
        // then variant, and the primary copy of the first slot is returned.
        return title.slots.minWith(compareBy({ langRank(it.key.lang, prefs) }, { camRank(it.key) }, { qualityRank(it.key.quality, prefs.quality) }, { variantRank(it.key.variant) })).primary
    }

    /** Next lower-quality copy in the same language; null when there is none. */
    fun stepDown(
        title: VodTitle,
        current: VodCopy,
    ): VodCopy? =
        title.slots
            .filter { it.key.lang == current.lang && it.key.quality < current.quality && !(it.key.variant == VARIANT_CAM && current.variant != VARIANT_CAM) }
            .minWithOrNull(compareBy({ if (it.key.variant == current.variant) 0 else 1 }, { -it.key.quality.ordinal }))
            ?.primary

    /** Another untried copy in the failed copy's slot, or null. */
    fun fallback(
        title: VodTitle,
        failed: VodCopy,
        tried: Set<Long>,
    ): VodCopy? {
        // Without a matching slot there is nothing to fall back to. Otherwise the first copy that
        // is neither the failed one nor already tried is returned.
        val slot = title.slots.find { it.key == failed.slot } ?: return null
        return slot.copies?.firstOrNull { it.item.id != failed.item.id && it.item.id !in tried }
    }

    /**
     * Lower is better. Preferred-language audio comes first, exact code before base; then the
     * second language in the same way; then multi; then one particular code; then subtitles in
     * either language; then anything else; and unknown comes last.
     */
    private fun langRank(
        l: Lang,
        p: VersionPrefs,
    ): Int {
        val second = p.second
        return when {
            !l.subs && l.code == p.language -> 0
            !l.subs && l.base == Lang(p.language).base -> 1
            second != null && !l.subs && l.code == second -> 2
            second != null && !l.subs && l.base == Lang(second).base -> 3
            l == Lang.MULTI -> 4
            !l.subs && l.code == "" -> 5
            l.subs && l.base == Lang(p.language).base -> 6
            l.subs && l.base == second?.let { Lang(it).base } -> 6
            l == Lang.UNKNOWN -> 8
            else -> 7
        }
    }

    /**
     * No variant ranks best, then any other variant, then unrated, then the full variant.
     */
    private fun variantRank(v: String?) =
        when (v) {
            null -> 0
            VARIANT_UNRATED -> 2
            VARIANT_FULL -> 3
            else -> 1
        }

    /**
     * Qualities at or below the cap rank by their distance below it. Those above the cap rank
     * after all of them: with cap ordinal 1, ordinal 1 gives 0, ordinal 0 gives 1, and ordinal 2
     * gives 11.
     */
    private fun qualityRank(
        q: Quality,
        cap: QualityCap,
    ) = if (q <= cap.top) cap.top.ordinal - q.ordinal else q.ordinal + 10 - cap.top.ordinal

    // CAM copies rank after every other variant.
    private fun camRank(k: SlotKey) = if (k.variant == VARIANT_CAM) 1 else 0

    /** The episode numbered [number] in [season] of [other], or null. */
    fun episodeIn(
        other: SeriesDetails,
        season: Int,
        number: Int,
    ): Episode? = other.seasons[season]?.firstOrNull { it.number == number }
}
