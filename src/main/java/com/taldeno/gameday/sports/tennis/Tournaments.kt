/*
 * Matches tennis event names, cities and countries against a fixed list of tournaments to give a
 * tier, a set of matching aliases and a time zone. find scans ALL in order and returns the first
 * entry whose key appears as whole words in the normalized name and city. tier and aliases try an
 * exact title match first, then fall back to find, so a title lookup wins over text matching. When
 * neither matches, tier defaults to 2 and aliases are built from the title and city words. zone
 * prefers a fixed country table and otherwise estimates a UTC offset from match start times.
 */
package com.taldeno.gameday.sports.tennis

import com.taldeno.gameday.match.Text
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** Registry of well-known tennis tournaments and helpers to match events against it. */
object Tournaments {

    data class Known(
        val title: String,
        /** 0 = Grand Slam, 1 = Masters / WTA 1000 and tour finals, 2 = rest of tour. */
        val tier: Int,
        /** Strong identity keys — fixtures of this event name them. */
        val keys: List<String>,
        /** Name and venue fragments, including bare cities. */
        val aliases: List<String>,
    )

    /**
     * Order matters: find returns the first entry with a matching key, so if a text names keys of
     * two tournaments, the earlier entry wins.
     */
    val ALL = listOf(
        Known("Australian Open", 0, listOf("australian open"), listOf("australian open", "aus open", "melbourne")),
        Known("Roland Garros", 0, listOf("roland garros", "french open"), listOf("roland garros", "french open")),
        Known("Wimbledon", 0, listOf("wimbledon"), listOf("wimbledon")),
        Known("US Open", 0, listOf("us open"), listOf("us open")),
        Known("Indian Wells", 1, listOf("indian wells", "bnp paribas open"), listOf("indian wells", "bnp paribas")),
        Known("Miami Open", 1, listOf("miami"), listOf("miami")),
        Known("Monte-Carlo Masters", 1, listOf("monte carlo"), listOf("monte carlo")),
        Known("Madrid Open", 1, listOf("madrid"), listOf("madrid")),
        Known("Italian Open", 1, listOf("internazionali", "italian open", "rome"), listOf("rome", "roma", "internazionali", "italian open")),
        Known("Canadian Open", 1, listOf("canadian open", "national bank open", "omnium banque", "montreal", "toronto"), listOf("national bank", "canadian open", "montreal", "toronto")),
        Known("Cincinnati Open", 1, listOf("cincinnati"), listOf("cincinnati")),
        Known("China Open", 1, listOf("china open", "beijing"), listOf("china open", "beijing")),
        Known("Shanghai Masters", 1, listOf("shanghai"), listOf("shanghai")),
        Known("Wuhan Open", 1, listOf("wuhan"), listOf("wuhan")),
        Known("Paris Masters", 1, listOf("paris masters", "rolex paris"), listOf("paris masters", "paris", "bercy")),
        Known("Qatar Open", 1, listOf("qatar", "doha"), listOf("qatar", "doha")),
        Known("Dubai Championships", 1, listOf("dubai"), listOf("dubai")),
        Known("ATP Finals", 1, listOf("atp finals"), listOf("atp finals", "turin", "torino")),
        Known("WTA Finals", 1, listOf("wta finals"), listOf("wta finals", "riyadh")),
    )

    /**
     * Generic words that many events share; the fallback in aliases drops them so only distinctive
     * title words remain.
     */
    private val COMMON = setOf("open", "championships", "championship", "classic", "trophy",
        "tennis", "international", "internationals", "masters", "womens", "mens", "ladies",
        "presented", "group", "cup", "challenger", "series")

    fun find(name: String, city: String = ""): Known? {
        val n = Text.norm("$name $city")
        // Padding the key with spaces makes it match only as whole words, and only where the
        // normalized text has a space before and after it.
        return ALL.firstOrNull { it.keys.any { key -> " $key " in n } }
    }

    /**
     * Exact title match first, then find on the event name and city; with neither, the event
     * counts as tier 2.
     */
    fun tier(title: String, eventName: String, city: String = ""): Int =
        ALL.firstOrNull { it.title == title }?.tier ?: find(eventName, city)?.tier ?: 2

    fun aliases(title: String, eventName: String, city: String): List<String> {
        ALL.firstOrNull { it.title == title }?.let { return it.aliases }
        find(eventName, city)?.let { return it.aliases }
        // Fallback when no known tournament matches: keep title words of at least five characters
        // that are not in COMMON, so "open" or "masters" never becomes an alias.
        val words = Text.norm(title).trim().split(' ')
            .filter { it.length >= 5 && it !in COMMON }
        // The city goes first and is kept only if it has at least four characters after trimming,
        // so a blank city adds nothing; title words already pass this check, and distinct drops a
        // city word that the title repeats.
        return (listOf(Text.norm(city).trim()) + words).filter { it.length >= 4 }.distinct()
    }

    fun zone(country: String, starts: List<Instant>): ZoneId {
        zonesBy(country)?.let { return it }
        // Unknown country: infer the offset from the usual UTC hour of each day's first start.
        if (starts.isEmpty()) return ZoneOffset.UTC
        val byDay = starts.groupBy { it.atOffset(ZoneOffset.UTC).toLocalDate() }
        // Per UTC day, take the hour of that day's earliest start; the most frequent such hour is
        // then used.
        val offsets = byDay.values.map { it.min().atOffset(ZoneOffset.UTC).hour }
        val firstStartHour = offsets.groupingBy { it }.eachCount()
            .maxBy { it.value }.key
        // Taking 47 minus the hour keeps the value between 24 and 47, so the modulo below never
        // sees a negative number. This treats the first start as 11:00 local: an hour of 1 gives
        // 46 % 24 − 12 = 10, so UTC+10. An hour of 16 gives 31 % 24 − 12 = −5, so UTC−5.
        val noon = 47 - firstStartHour
        return ZoneOffset.ofHours((noon % 24 - 12).coerceIn(-12, 14))
    }

    private fun zonesBy(country: String): ZoneId? =
        ZONES[Text.norm(country).trim()]?.let { ZoneId.of(it) }

    private val ZONES = mapOf(
        "australia" to "Australia/Melbourne",
        "china pr" to "Asia/Shanghai", "china" to "Asia/Shanghai",
        "japan" to "Asia/Tokyo", "korea" to "Asia/Seoul", "korea republic" to "Asia/Seoul",
        "hong kong" to "Asia/Hong_Kong", "hong kong china" to "Asia/Hong_Kong",
        "great britain" to "Europe/London", "united kingdom" to "Europe/London", "england" to "Europe/London",
        "france" to "Europe/Paris", "monaco" to "Europe/Monaco", "italy" to "Europe/Rome",
        "spain" to "Europe/Madrid", "germany" to "Europe/Berlin", "netherlands" to "Europe/Amsterdam",
        "switzerland" to "Europe/Zurich", "austria" to "Europe/Vienna", "sweden" to "Europe/Stockholm",
        "portugal" to "Europe/Lisbon", "belgium" to "Europe/Brussels", "poland" to "Europe/Warsaw",
        "czechia" to "Europe/Prague", "czech republic" to "Europe/Prague", "hungary" to "Europe/Budapest",
        "romania" to "Europe/Bucharest", "croatia" to "Europe/Zagreb", "serbia" to "Europe/Belgrade",
        "greece" to "Europe/Athens", "turkey" to "Europe/Istanbul", "turkiye" to "Europe/Istanbul",
        "finland" to "Europe/Helsinki", "denmark" to "Europe/Copenhagen", "norway" to "Europe/Oslo",
        "usa" to "America/New_York", "united states" to "America/New_York", "canada" to "America/Toronto",
        "mexico" to "America/Mexico_City", "brazil" to "America/Sao_Paulo",
        "argentina" to "America/Argentina/Buenos_Aires", "chile" to "America/Santiago",
        "qatar" to "Asia/Qatar", "united arab emirates" to "Asia/Dubai", "uae" to "Asia/Dubai",
        "saudi arabia" to "Asia/Riyadh", "india" to "Asia/Kolkata", "kazakhstan" to "Asia/Almaty",
        "new zealand" to "Pacific/Auckland",
    )
}
