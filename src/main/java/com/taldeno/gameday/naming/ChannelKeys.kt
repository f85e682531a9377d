/*
 * Turns a raw channel name and a country code into a normalized matching key. keyTokens strips
 * bracketed tags and rewrites plus signs before FastText normalizes the result. key then removes
 * region names, quality words and feed markers, splits letter-digit words, rewrites the result
 * through the alias table and returns spaced and compact forms together with region, plus1 and
 * west flags. stems and mayHaveKey form a cheap prefilter: stems collects the leading words of
 * known keys, widened through aliases, and mayHaveKey tests a raw name's tokens against them. All
 * tables are read-only vals built once when the object initializes.
 */
package com.taldeno.gameday.naming

import com.taldeno.gameday.lineup.FastText

object ChannelKeys {

    private val sourceTag = Regex("", RegexOption.IGNORE_CASE)
    private val bracketed = Regex("")
    private val auStateInParens = Regex("")
    private val plusOne = Regex("")
    internal val QUALITY = "".split(' ').toSet()
    private val FEEDS_ANYWHERE = setOf("plus1", "backup", "")
    private val FEEDS_TRAILING = setOf("east", "west", "pacific")
    internal val KEEP_FEED_AFTER = setOf("sports", "sport", "north", "south", "college")
    private val NO_SPLIT = setOf("", "", "")
    private val UK_HEADS = listOf("", "", "", "", "", "", "")
    private val UK_REGIONS = "london ni northern ireland wales scot scotland cambridge cam channel island islands east west north south midlands yorks yorkshire yk li lincolnshire oxford cumbria england w granada anglia westcountry central tyne tees border meridian tv and".split(' ').toSet()
    internal val AU_REGIONS = listOf("gold coast", "", "melbourne", "brisbane", "perth", "adelaide", "canberra", "hobart", "darwin", "national", "", "", "", "", "", "", "", "act", "newcastle", "lismore")
    private val COMPACT_TAIL = setOf("", "channel", "network", "and")

    /**
     * The space-padded forms let PHRASE replacement match only whole words, because the key is
     * padded the same way before replace.
     */
    private class Alias(val from: String, val to: String, val mode: AliasMode = AliasMode.PHRASE) {
        val fromSpace = "$from "
        val padded = " $from "
        val toPadded = " $to "
    }

    /**
     * PHRASE rewrites the phrase wherever it appears on word boundaries, WHOLE only when the
     * entire key equals from, and PREFIX when the key is from or starts with from plus a space,
     * keeping the remainder.
     */
    private enum class AliasMode {PHRASE, WHOLE, PREFIX}

    private val ALIASES = listOf(
        Alias("", "fox sports 1"),
        Alias("", "fox sports 2"),
        Alias("", "espn"),
        Alias("espn u", ""),
        Alias("espnews", "espn news"),
        Alias("", ""),
        Alias("", ""),
        Alias("bbc three", ""),
        Alias("", ""),
        Alias("", "national geographic"),
        Alias("", "national geographic"),
        Alias("national geo", "national geographic"),
        Alias("", "lifetime movie network"),
        Alias("lifetime movies", "lifetime movie network"),
        Alias("", "game show network"),
        Alias("c span", "cspan"),
        Alias("disney junior", "disney jr"),
        Alias("nick", "nickelodeon", AliasMode.PREFIX),
        Alias("btn", ""),
        Alias("", "", AliasMode.WHOLE),
        Alias("yes", "yes network", AliasMode.WHOLE),
        Alias("tnt sports", "tnt sport"),
        Alias("bt sport", "tnt sport"),
        Alias("channel 7two", ""),
        Alias("channel 7 two", ""),
        Alias("e entertainment", ""),
        Alias("ms now", ""),
        Alias("id investigation discovery", "investigation discovery"),
        Alias("", "investigation discovery", AliasMode.PREFIX),
        Alias("hallmark m and m", "hallmark movies and mysteries"),
        Alias("hallmark movies mysteries", "hallmark movies and mysteries"),
        Alias("hallmark mystery", "hallmark movies and mysteries"),
        Alias("", "cbs sports network"),
        Alias("nfl red zone", "nfl redzone"),
        Alias("redzone", "nfl redzone", AliasMode.WHOLE),
        Alias("sky sports main events", "sky sports main event"),
        Alias("sky cinema premier", "sky cinema premiere"),
        Alias("espn ocho", "the ocho"),
        Alias("espn 8 the ocho", "the ocho"),
        Alias("", "sky sports premier league"),
        Alias("", ""),
        Alias("nine", "channel 9", AliasMode.WHOLE),
        Alias("9 network", "channel 9"),
        Alias("seven", "channel 7", AliasMode.WHOLE),
        Alias("7 network", "channel 7"),
        Alias("", "channel 10", AliasMode.WHOLE),
        Alias("network 10", "channel 10"),
        Alias("10", "channel 10", AliasMode.WHOLE),
        Alias("pac 12 network", ""),
        Alias("the cw", ""),
        Alias("turner classic movies", ""),
        Alias("", "a and e", AliasMode.WHOLE),
        Alias("", "")
    )
    /**
     * Maps each alias's first word to its ALIASES positions in ascending order, because groupBy
     * keeps encounter order; aliased can then look only at words present in the key.
     */
    private val aliasesByFirstWord = ALIASES.indices
        .groupBy { ALIASES[it].from.substringBefore(' ') }
        .mapValues { it.value.toIntArray() }
    /**
     * Each round picks the lowest alias index at or after searchFrom whose first word occurs in
     * the current key, applies it, then moves searchFrom past it. Aliases thus apply in table
     * order, at most once each, and later entries see earlier rewrites. For example, "c span 2"
     * becomes "cspan 2". A candidate whose mode condition fails leaves the key unchanged and is
     * simply passed over, so the loop always ends.
     */
    private fun aliased(input: String): String {
        var key = input
        var searchFrom = 0
        while (true) {
            var applyAt = Int.MAX_VALUE
            for (word in words(key)) {
                val candidates = aliasesByFirstWord[word] ?: continue
                // Candidates are ascending, so the first index at or after searchFrom is this
                // word's smallest, and the search can stop.
                for (i in candidates) if (searchFrom <= i && i < applyAt) {applyAt = i; break}
            }
            if (applyAt == Int.MAX_VALUE) return key
            val alias = ALIASES[applyAt]
            searchFrom = applyAt + 1
            key = when (alias.mode) {
                // Padding with spaces lets a phrase at the very start or end match, and replace
                // rewrites every occurrence.
                AliasMode.PHRASE -> " $key ".replace(alias.padded, alias.toPadded).trim()
                AliasMode.WHOLE -> if (key == alias.from) alias.to else key
                // For example, "nick jr" becomes "nickelodeon jr".
                AliasMode.PREFIX -> if (key == alias.from || key.startsWith(alias.fromSpace)) alias.to + key.substring(alias.from.length) else key
            }
        }
    }

    /**
     * A leading "the" is dropped only when another word follows, and trailing COMPACT_TAIL words
     * are dropped while more than one word remains. For example, "the history channel" becomes
     * "history", and "sports" is always singularized before the words are joined without spaces.
     */
    fun compact(spaced: String): String {
        val words = words(spaced)
        val start = if (words.size > 1 && words[0] == "the") 1 else 0
        var end = words.size
        while (end - start > 1 && COMPACT_TAIL.contains(words[end - 1])) end--
        val joined = StringBuilder(spaced.length)
        for (i in start until end) joined.append(if (words[i] == "sports") "sport" else words[i])
        var compact = joined.toString()
        if (compact.endsWith("") && compact.length >= 5) compact = compact.dropLast(2)
        return compact
    }
    /**
     * Splits on spaces, collapsing runs and ignoring leading and trailing ones, so blank input
     * gives an empty list.
     */
    private fun words(s: String): ArrayList<String> {
        val out = ArrayList<String>(8); var start = -1
        for (i in s.indices) {
            if (s[i] == ' ') { if (start >= 0) out.add(s.substring(start, i)); start = -1 }
            else if (start < 0) start = i
        }
        if (start >= 0) out.add(s.substring(start))
        return out
    }
    private fun keyTokens(body: String, country: String): ArrayList<String> {
        var name = body.uppercase()
        // Each regex runs only when its trigger character is present, so most names skip the regex
        // work.
        if ('(' in name) {
            if (country == "") {
                // The first captured group is kept as a separate word before sourceTag blanks the
                // remaining parenthesized text.
                name = name.replace(auStateInParens, " $1 ")
            }
            name = name.replace(sourceTag, " ")
        }
        if ('[' in name) name = name.replace(bracketed, " ")
        // plusOne runs first so its matches become the single token PLUS1, and any other '+'
        // becomes the word PLUS.
        if ('+' in name) name = name.replace(plusOne, " PLUS1 ").replace("+", " PLUS ")
        return words(FastText.norm(name))
    }

    fun keyIsEmpty(body: String, country: String): Boolean {
        if (country != "") {
            // any letter or digit outside () and [] means the key has content
            var inParens = false; var inTag = false
            // The flags are plain booleans, so nesting is not tracked and the first closing
            // bracket ends the region.
            for (c in body) {
                when {
                    c == '(' -> inParens = true
                    c == ')' -> inParens = false
                    c == '[' -> inTag = true
                    c == ']' -> inTag = false
                    (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') && !inParens && !inTag -> return false
                }
            }
        }
        // This point is reached only when the fast scan found no content outside brackets, or was
        // skipped for the one country.
        val tokens = keyTokens(body, country)
        return tokens.isEmpty() || (country == "" && tokens.size == 1 && tokens[0] == "")
    }

    /**
     * spaced and compact are var so callers can adjust them. region is null when none was found,
     * and west is set when a trailing feed word other than "east" was removed.
     */
    class Key(var spaced: String, var compact: String, val region: String?, val plus1: Boolean, val west: Boolean)

    /**
     * Compacts the list in place and keeps order: elements before from stay untouched, kept ones
     * shift down through w, and the tail is trimmed from the end. For example, [a, hd, b] with
     * from 1 and hd dropped gives [a, b].
     */
    private inline fun MutableList<String>.removeFrom(from: Int, drop: (String) -> Boolean) {
        var w = from; for (r in from until size) { val s = this[r]; if (!drop(s)) this[w++] = s }
        while (size > w) removeAt(size - 1)
    }

    fun key(body: String, country: String): Key {
        val name = keyTokens(body, country)
        var region: String? = null
        if (country == "") {
            // drop a leading marker token
            if (name.firstOrNull() == "") name.subList(0, 1).clear()
            val head = name.joinToString(" ")
            // remove every region name found, remember the first one
            var current = head
            // Each region is removed only at its first occurrence; i is the padded index of the
            // leading space, which equals the region's start in current.
            for (r in AU_REGIONS) {
                val i = (" $current ").indexOf(" $r ")
                if (i < 0) continue
                // Compares word counts, so a name made only of a region keeps it; for example,
                // "perth" alone stays "perth".
                if (current.split(' ').size <= r.split(' ').size) continue // would empty it
                if (region == null) region = r
                current = (current.substring(0, i) + " " + current.substring(minOf(current.length, i + r.length))).trim().replace("  ", " ")
            }
            name.clear(); name.addAll(words(current))
        }
        // drop quality words, keep the first word
        name.removeFrom(1) { it in QUALITY }
        // plus1 is read before feed words are removed, so the flag survives their removal.
        val plus1 = name.contains("plus1")
        // Feed words are dropped only if some other word exists, so a name made only of feed words
        // is kept intact.
        if (name.any { it !in FEEDS_ANYWHERE }) name.removeFrom(0) { it in FEEDS_ANYWHERE }
        var west = false
        // "hbo east" becomes "hbo" with west false, while "hbo pacific" sets west. "fox sports
        // west" is untouched because "sports" is in KEEP_FEED_AFTER. The last remaining word is
        // never removed.
        while (name.size > 1 && name.last() in FEEDS_TRAILING && name[name.size - 2] !in KEEP_FEED_AFTER) {
            if (name.last() != "east") west = true
            name.removeAt(name.size - 1)
        }
        // split letter-digit boundary
        val split = java.util.ArrayList<String>(name.size + 2)
        for (w in name) {
            val i = FastText.lettersThenNumber(w)
            // A positive result from lettersThenNumber is used as the split point, giving two
            // tokens unless the word is in NO_SPLIT.
            if (i > 0 && w !in NO_SPLIT) { split.add(w.substring(0, i)); split.add(w.substring(i)) } else split.add(w)
        }
        var spaced = aliased(split.joinToString(" "))
        // split off trailing region words after a known head
        if (country == "") {
            val uk = UK_HEADS.firstOrNull { spaced.startsWith("$it ") }
            if (uk != null) {
                val comps = spaced.substring(uk.length + 1).split(' ')
                // The head's trailing words become the region only if every one of them is a UK
                // region word, and the key is then reduced to the head.
                if (comps.isNotEmpty() && comps.all { it in UK_REGIONS }) {
                    region = comps.joinToString(" ")
                    spaced = if (uk == "") "" else uk
                }
            }
        }
        return Key(spaced, compact(spaced), region, plus1, west)
    }

    /**
     * Starts from each key's first word, or its second when the first is "the", then keeps adding
     * the first words of alias sources whose targets contain a stem. For example, stem "espn" adds
     * "espnews" through "espn news". The set only grows and the table is finite, so the loop ends;
     * LinkedHashSet keeps insertion order.
     */
    fun stems(spaced: Collection<String>): List<String> {
        val set = LinkedHashSet<String>()
        for (word in spaced) words(word).let { if (it.size > 1 && it[0] == "the") it[1] else it.firstOrNull() }?.let { set.add(it) }
        while (true) {
            val grown = ALIASES.filter { p -> words(p.to).any { it in set } }
                .map { words(it.from)[0] }.filter { it !in set }
            if (grown.isEmpty()) return set.toList()
            set.addAll(grown)
        }
    }


    /**
     * Mirrors keyTokens and key's letter-digit split but applies no region, alias or feed removal,
     * and returns true when any token starts with a stem.
     */
    fun mayHaveKey(body: String, country: String, stems: List<String>): Boolean =
        keyTokens(body, country).any { w ->
            val i = FastText.lettersThenNumber(w)
            val word = if (i > 0 && w !in NO_SPLIT) w.substring(0, i) else w
            stems.any { word.startsWith(it) }
        }
}
