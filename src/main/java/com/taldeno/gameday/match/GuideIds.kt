package com.taldeno.gameday.match

import com.taldeno.gameday.naming.ChannelKeys
import com.taldeno.gameday.naming.Countries
import com.taldeno.gameday.naming.DateOrder
import com.taldeno.gameday.naming.EventStyles
import java.time.LocalDate
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Known networks, recognised from EPG ids and from channel names against one table.
 */
object GuideIds {

  private const val VERSION = 1

  /**
   * One network.
   * - [country]: what the label lands in
   * - [names]: the network's name as listings spell it
   * - [bodies]: the normalised EPG ids it appears under
   * - [idCountries]: the countries the id part may carry
   * - [bare]: trusted with no country part at all
   */
  class Known(
    val label: String,
    val country: String,
    val names: List<String>,
    val bodies: List<String>,
    val idCountries: Set<String> = setOf(country),
    val bare: Boolean = true,
  ) {
    // Built on first use, so the table does not pay to construct every form up front.
    internal val forms: List<Form> by lazy { names.map { Form(it) } }

    fun takes(idCountry: String?): Boolean =
      if (idCountry == null) bare else idCountry in idCountries
  }

  /**
   * A name parsed once, for every test to read.
   * [distinct] are the words in no [GENERIC] list.
   */
  class Form(text: String) {
    private val tokens: List<String> = Text.norm(text).trim().split(*charArrayOf())
      .filter { it.isNotEmpty() && it !in ChannelKeys.QUALITY }
    val numbers: List<String> = tokens.flatMap { numbersIn(it) }
    val words: List<String> = tokens.filter { t -> t.any { !it.isDigit() } }
    val distinct: List<String> = words.filter { it !in GENERIC }
  }

  /** A parsed id. */
  data class Id(val body: String, val country: String?)

  // City suffixes joined onto AU heads by [cities].
  private val AU_CITIES = listOf("", "", "melbourne", "brisbane", "adelaide", "perth", "hobart", "darwin", "canberra")

  // The mappings. Labels read cleanly, bodies are normalised and lowercase.
  val TABLE: List<Known> = buildList {

  // --- UK ---

  add(uk("Sky Sports F1", listOf("Sky Sports F1"), "skysportsf1", "", "skysportf1"))
  add(uk("Sky Sports Main Event", listOf("Sky Sports Main Event"),
    "skysportsmainevent", "skyspmainev", "skyspmainevent", "skysportsmainevents"))
  add(uk("Sky Sports Premier League", listOf("Sky Sports Premier League", ""),
    "skysportspremierleague", "skysportspremiereleague", "skysppl", "skysportspl", "skyspremierleague"))
  add(uk("Sky Sports Football", listOf("Sky Sports Football"),
    "skysportsfootball", "skyspfball", "skyspfootball"))
  add(uk("Sky Sports Mix", listOf("Sky Sports Mix"), "skysportsmix", "skyspmix"))
  add(uk("Sky Sports Cricket", listOf("Sky Sports Cricket"), "skysportscricket", "skyspcricket"))
  add(uk("", listOf(""), "skysportsgolf", ""))
  add(uk("Sky Sports Box Office", listOf("Sky Sports Box Office", "Sky Box Office"),
    "skysportsboxoffice", "", "skyspboxoffice"))
  add(uk("Sky Sports News", listOf("Sky Sports News"), "skysportsnews", "skyspnews"))
  add(uk("Sky Sports Racing", listOf("Sky Sports Racing"), "skysportsracing", "skyspracing"))
  add(uk("Sky Sports Action", listOf("Sky Sports Action", ""),
    "skysportsaction", "skyspaction", "skysportsnfl"))
  add(uk("Sky Sports Tennis", listOf("Sky Sports Tennis"), "skysportstennis", "skysptennis"))
  add(uk("Sky Sports Arena", listOf("Sky Sports Arena", "Sky Sports Plus"),
    "skysportsarena", "skysportsplus", "skysp"))

  for (n in 1..4) add(uk("TNT Sports $n", listOf("TNT Sports $n", "BT Sport $n"), "tntsports$n", "tntsport$n", "btsport$n"))

  add(uk("TNT Sports Box Office", listOf("TNT Sports Box Office", "BT Sport Box Office"),
    "tntsportsboxoffice", "tntsportboxoffice", "btsportboxoffice"))
  add(uk("Premier Sports Rugby", listOf("Premier Sports Rugby"), "premiersportsrugby"))

  // --- US ---

  add(us("ESPN", listOf("ESPN"), "espn", bare = false))
  add(us("ESPN2", listOf("ESPN 2"), "espn2", bare = false))
  add(us("", listOf("", "ESPN U"), ""))
  add(us("", listOf("", "ESPN News"), "espnews"))
  add(us("", listOf("Fox Sports 1", ""), "", "", "", bare = false))
  add(us("", listOf("Fox Sports 2", ""), "", "", "", bare = false))
  add(us("", listOf(""), "", bare = false))
  add(us("", listOf(""), "", bare = false))
  add(us("", listOf(""), "trutv"))
  add(us("USA Network", listOf("USA Network"), "usanetwork"))
  add(us("NFL Network", listOf("NFL Network"), "nflnetwork"))
  add(us("NHL Network", listOf("NHL Network"), ""))
  add(us("MLB Network", listOf("MLB Network"), ""))
  add(us("", listOf(""), "", bare = false))
  add(us("CBS Sports Network", listOf("CBS Sports Network", ""), "cbssportsnetwork", "cbssportsnetworkusa", ""))
  add(us("", listOf("", "BTN"), "bigtennetwork", "btn"))
  add(us("SEC Network", listOf("SEC Network"), "secnetwork"))
  add(us("ACC Network", listOf("ACC Network", ""), "accnetwork"))
  add(us("Golf Channel", listOf("Golf Channel"), "golfchannel"))
  add(us("Willow", listOf("Willow"), "willowcricket", "willow"))
  add(us("Willow Extra", listOf("Willow Extra", "Willow Xtra"),
    "willx", "willowextra", "willowcricketextra", "", "willowxtra"))

  // --- AU ---

  add(au("Fox Cricket", listOf("Fox Cricket", "Fox Sports 501"), "foxcricket", "foxsports501"))
  add(au("Fox League", listOf("Fox League", "Fox Sports 502"), "foxleague", "foxsports502"))
  add(au("Fox Sports 503", listOf("Fox Sports 503", "Fox Sports 3"), "foxsports503", "foxsports3"))
  add(au("Fox Footy", listOf("Fox Footy", "Fox Sports 504"), "foxfooty", "foxsports504"))
  add(au("Fox Sports 505", listOf("Fox Sports 505", "Fox Sports 5"), "foxsports505", "foxsports5"))
  add(au("Fox Sports 506", listOf("Fox Sports 506", "Fox Sports 6"), "foxsports506", "foxsports6"))
  add(au("Fox Sports More+", listOf("Fox Sports More", "Fox Sports 507"),
    "foxsportsmoreplus", "foxsportsmore", "foxsports507"))
  add(au("Fox Sports News", listOf("Fox Sports News"), "foxsportsnews"))
  for (n in 1..3) add(au("beIN Sports $n", listOf("beIN Sports $n"), "beinsports$n"))
  add(au("ESPN 1 AU", listOf("ESPN 1", "ESPN"), "espn", "espn1"))
  add(au("ESPN 2 AU", listOf("ESPN 2"), "espn2"))
  add(au("Seven", listOf("Seven", "Channel 7"), "", *cities("channel7", "seven", "7")))
  add(au("", listOf(""), *cities("")))
  add(au("", listOf("", "7 TWO"), *cities("")))

  for (n in 1..12) add(au("Optus Sport $n", listOf("Optus Sport $n"), "optussport$n"))
  add(au("Racing.com", listOf("Racing.com", "Racing"), "racingcom"))

  // --- Numbered families ---

  for (n in 1..9) add(
    Known("$n", "", listOf("Sky Sport $n", "$n"), listOf("skysport$n", "$n", "skysports$n"), bare = false),
  )
  for (n in 1..5) add(Known("$n", "", listOf("$n"), listOf("$n"), bare = false))

  // --- Sportsnet feeds; Ontario also takes the plain body. ---

  for (s in listOf("East", "West", "Ontario", "Pacific", "One", "360", "World")) add(
    Known("Sportsnet $s", "", listOf("Sportsnet $s"),
      listOfNotNull("sportsnet${s.lowercase()}", if (s == "Ontario") "sportsnet" else null), bare = false),
  )
  }

  // Table rows by body, in table order.
  private val byBody: Map<String, List<Known>> = TABLE.flatMap { k ->
    k.bodies.map { it to k }
  }.groupBy({ it.first }, { it.second })

  /**
   * Our table's version, not the app's: any edit to a row changes it.
   */
  val rules = "1." + Integer.toHexString(TABLE.joinToString("|") { "${it.label}/${it.country}/${it.names}/${it.bodies}/${it.idCountries}/${it.bare}" }.hashCode())

  /** Tails taken off ids by [stripQuality], only while the body keeps at least 3 characters. */
  private val QUALITY_TAIL = listOf("", "", "", "", "", "", "")

  /** Feed or region suffixes stripped from whole bodies by [known]. */
  private val FEED_TAIL = listOf("pacific", "east", "west")

  private val SUFFIX = Regex("")

  /** Words left out of [Form.distinct]. */
  private val GENERIC = setOf("", "", "", "", "", "", "",
    "", "", "", "", "", "") + ChannelKeys.QUALITY

  private val DIGITS = Regex("")

  private val EVENT_GROUP = Regex(
    "\\b(?:EVENT|${EventStyles.EVENT_GROUP_WORDS.joinToString("|") { Regex.escape(it) }}" + "",
    RegexOption.IGNORE_CASE,
  )
  private val TIME = Regex("", RegexOption.IGNORE_CASE)

  // Reference day for date lookups in names.
  private val ANY_DAY = LocalDate.of(2000, 1, 1)

  // Rows for UK networks: either of two country parts is accepted on the id.
  private fun uk(label: String, names: List<String>, vararg bodies: String): Known =
    Known(label, "", names, bodies.toList(), setOf("", ""))

  private fun us(label: String, names: List<String>, vararg bodies: String, bare: Boolean = true): Known =
    Known(label, "", names, bodies.toList(), bare = bare)

  private fun au(label: String, names: List<String>, vararg bodies: String, bare: Boolean = false): Known =
    Known(label, "", names, bodies.toList(), bare = bare)

  /** Every head joined with every entry of [AU_CITIES]. */
  private fun cities(vararg heads: String): Array<String> =
    heads.flatMap { h -> AU_CITIES.map { h + it } }.toTypedArray()

  /** Each [DIGITS] match in a token, leading zeros dropped. */
  private fun numbersIn(token: String) = DIGITS.findAll(token).map { it.value.trimStart('0').ifEmpty { "0" } }.toList()

  // -- Searching without a guide -------------------------------------------------------------------

  /** Whether [name] reads as one of [known]'s names. */
  fun agrees(name: String, known: Known): Boolean = agrees(Read(name), known)

  private fun agrees(read: Read, known: Known): Boolean = known.forms.any { form ->
    when {
      form.distinct.isNotEmpty() -> read.numbers.containsAll(form.numbers)
        && form.distinct.all(read::has)
      // Without distinct words, every word must show and the numbers must stand on their own.
      form.words.isNotEmpty() -> read.alone.containsAll(form.numbers)
        && form.words.all(read::has)
      else -> false // no words at all
    }
  }

  /** The network a channel name belongs to, when it belongs to exactly one. */
  fun byName(name: String): String? {
    val read = Read(name)
    return TABLE.filter { agrees(read, it) }.map { it.label }.distinct().singleOrNull()
  }

  /** Is [name] an event slot rather than a channel? ([category] is the row's own group.) */
  fun isSlot(name: String, category: String): Boolean =
    EVENT_GROUP.containsMatchIn(category) || EventStyles.parse(name).event
      || TIME.containsMatchIn(name) || EventStyles.dates(name, DateOrder.BOTH, ANY_DAY).isNotEmpty()

  /**
   * A label we stand behind, or null: the id must be known and not [shared], its country must fit
   * [country], and the name must agree with the row without reading as a slot.
   */
  fun recognise(name: String, category: String, country: String, epgId: String?, shared: Set<Id> = emptySet()): String? {
    val id = parse(epgId) ?: return null
    if (id in shared) return null
    val known = known(epgId) ?: return null
    if (country.isNotEmpty() && (country != known.country || id.country != null && id.country != country)) return null
    return known.label.takeIf { agrees(name, known) && !isSlot(name, category) }
  }

  /**
   * The known ids held by channels under two or more different labels.
   */
  fun <T> shared(channels: Sequence<T>, epgId: (T) -> String?, label: (T) -> String?): Set<Id> =
    channels.mapNotNull { ch ->
      val raw = epgId(ch) ?: return@mapNotNull null
      val id = parse(raw) ?: return@mapNotNull null
      id.takeIf { known(raw) != null }?.let { id to (label(ch) ?: return@mapNotNull null) }
    }.groupBy({ (id, _) -> id }, { (_, label) -> label })
      .filterValues { it.toSet().size >= 2 }.keys

  /** The name match wins over the id match. */
  fun pick(byName: String?, byId: String?): String? = byName ?: byId

  // -- Parsing ids ---------------------------------------------------------------------------------

  /** An EPG id. The country is kept only when the last part names a known country. */
  fun parse(raw: String?): Id? {
    if (raw == null) return null
    // Case and anything after '@' do not count.
    var body = raw.trim().lowercase().substringBefore('@')
    var country: String? = null

    // The country part sits after the last separator.
    val cut = body.indexOfLast { it == '.' || it == '_' || it == '-' || it == ' ' }
    if (cut > 0) {
      val m = SUFFIX.find(body.substring(cut + 1))?.groupValues?.get(1)
        ?.let(Countries::known)
      if (m != null) { country = m; body = body.substring(0, cut) }
    }

    body = body.filter { it in 'a'..'z' || it in '0'..'9' }
    do {
      val tail = QUALITY_TAIL.firstOrNull { body.endsWith(it) && body.length - it.length >= 3 } ?: break
      body = body.dropLast(tail.length)
    } while (true)

    return body.takeUnless { it.isEmpty() }?.let { Id(it, country) }
  }

  /** The table's row for this id, trimming feed tails until one fits. */
  fun known(raw: String?): Known? {
    val id = parse(raw) ?: return null
    var body = id.body
    while (true) {
      byBody[body]?.firstOrNull { it.takes(id.country) }?.let { return it }
      // One feed tail at a time, each followed by the quality strip again.
      val gone = FEED_TAIL.firstOrNull { body.endsWith(it) && body.length - it.length >= 2 }
        ?: return null
      body = stripQuality(body.dropLast(gone.length))
    }
  }

  /** Strips trailing quality tags, guarded by length. */
  private fun stripQuality(body0: String): String {
    var body = body0
    while (true) {
      val tail = QUALITY_TAIL.firstOrNull { body.endsWith(it) && body.length - it.length >= 3 } ?: break
      body = body.dropLast(tail.length)
    }
    return body
  }

  /**
   * A name parsed once, for the tests to read.
   *
   * [numbers] counts every number in the name; [alone] only those from tokens made of digits alone.
   */
  private class Read(name: String) {
    private val tokens: List<String> = Text.norm(name).trim().split(*charArrayOf())
      .filter { it.isNotEmpty() && it !in ChannelKeys.QUALITY }
    val compact: String = tokens.joinToString("")
    private val words = HashSet(tokens)
    val numbers: HashSet<String> = HashSet(tokens.flatMap { numbersIn(it) })
    val alone: HashSet<String> = HashSet(tokens.filter { t -> t.all { it.isDigit() } }.flatMap { numbersIn(it) })

    /** Short words need a whole token, longer ones may sit inside the joined name. */
    fun has(word: String): Boolean =
      if (word.length <= 2) word in words else word in compact
  }
}
