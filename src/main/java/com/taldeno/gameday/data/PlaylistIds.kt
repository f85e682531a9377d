package com.taldeno.gameday.data

/**
 * Playlist identifiers as Longs.
 *
 *  - **xtreamId(url)** — an Xtream item URL, `…/{live|movie|series}/user/pass/ID`, whose final
 *    segment is the numeric item id, takes the id itself.
 *  - **hashed(url)** — everything else takes the low 62 bits of the normalised URL's FNV-1a,
 *    with bit 62 ([HASHED]) set.
 *  - **Allocator** — every id assignment goes through this, folding collisions upward one at
 *    a time so no two entries of one batch share an id.
 */
object PlaylistIds {
  private const val FNV_OFFSET = -0x340d631b7bdddcdbL
  private const val FNV_PRIME = 0x100000001b3L
  private const val MASK = 0x3fffffffffffffffL
  const val HASHED = 0x4000000000000000L

  /** Query parameters dropped before hashing an entry url. */
  private val volatileKeys = setOf(
    "token", "auth", "", "signature", "expires", "", "", "hash", "wmsauthsign",
  )

  /** The stable xtream id, or null when [url] doesn't have the Xtream item shape. Tails longer
   *  than 18 digits are left to [hashed]. */
  fun xtreamId(url: String): Long? {
    val segments = path(url).split('/').filter(String::isNotEmpty)
    if (segments.size < 3) return null
    val tail = segments.last()
    val dot = tail.indexOf('.')
    val id = if (dot < 0) tail else tail.substring(0, dot)
    if (id.isEmpty() || id.length > 18 || id.any { it !in '0'..'9' }) return null
    if (dot >= 0) {
      if (dot == tail.lastIndex) return null
      if (!tail.substring(dot + 1).all(Char::isLetterOrDigit)) return null
    }
    /* The full xtream shape is `…/{live|movie|series}/user/pass/ID`; with more than three
     * segments the type segment must be one of [xtreamKinds]. */
    if (segments.size != 3 && segments[segments.size - 4].lowercase() !in xtreamKinds) return null
    return id.toLong()
  }

  /** FNV-1a of the normalised url, folded into the hashed range. */
  fun hashed(url: String): Long = (fnv1a64(normalise(url)) and MASK) or HASHED

  /** The path from after the host up to (excluding) the query/fragment; empty when a url with
   *  a scheme has no path. */
  private fun path(url: String): String {
    val authority = url.indexOf("://").let { if (it < 0) 0 else url.indexOf('/', it + 3).let { i -> if (i < 0) return "" else i } }
    val end = url.indexOfAny(charArrayOf('?', '#'), authority).let { if (it < 0) url.length else it }
    return url.substring(authority, end)
  }

  /** Drops the fragment, lowercases scheme + host, and keeps every query parameter whose
   *  name isn't in [volatileKeys], in their original order. */
  fun normalise(url: String): String {
    val clean = url.substringBefore('#').trim()
    val authority = clean.indexOf("://").let { if (it < 0) 0 else clean.indexOfAny(charArrayOf('/', '?', '#'), it + 3).let { i -> if (i < 0) clean.length else i } }
    val host = clean.substring(0, authority).lowercase()
    val rest = clean.substring(authority)
    val q = rest.indexOf('?')
    if (q < 0) return host + rest
    val kept = rest.substring(q + 1).split('&').filter { it.isNotEmpty() && it.substringBefore('=').lowercase() !in volatileKeys }
    return host + rest.substring(0, q) + if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
  }

  /** Assigns ids that are stable per url and unique within one batch: the xtream id when it
   *  is still free, otherwise the hashed id, probing upward past any id already taken. */
  class Allocator {
    private val used = LongSet()

    fun idFor(url: String): Long {
      PlaylistIds.xtreamId(url)?.let { if (used.add(it)) return it }
      var probe = PlaylistIds.hashed(url)
      while (!used.add(probe)) probe = PlaylistIds.next(probe)
      return probe
    }

    fun idForKey(key: String): Long {
      var probe = (PlaylistIds.fnv1a64(key) and MASK) or HASHED
      while (!used.add(probe)) probe = PlaylistIds.next(probe)
      return probe
    }
  }

  /** Open-addressing long set (fibonacci multiply, linear probe). */
  class LongSet {
    private var keys = LongArray(1 shl 12)
    private var filled = BooleanArray(1 shl 12)
    private var size = 0

    fun add(k: Long): Boolean {
      if ((size + 1) * 2 > keys.size) grow()
      return insert(k)
    }

    private fun insert(k: Long): Boolean {
      val mask = keys.lastIndex
      var i = (k * -0x61c8864680b583ebL).hashCode() and mask
      while (true) {
        if (!filled[i]) { keys[i] = k; filled[i] = true; size++; return true }
        if (keys[i] == k) return false
        i = (i + 1) and mask
      }
    }

    private fun grow() {
      val oldKeys = keys; val oldFilled = filled
      keys = LongArray(oldKeys.size * 2); filled = BooleanArray(oldKeys.size * 2); size = 0
      for (i in oldKeys.indices) if (oldFilled[i]) insert(oldKeys[i])
    }
  }

  /** The next id inside the hashed range — Allocator's collision fallback; wraps within
   *  the range. */
  fun next(id: Long): Long = ((id + 1) and MASK) or HASHED

  private val xtreamKinds = setOf("live", "movie", "series")

  /** FNV-1a, 64-bit, over the UTF-8 bytes of [s]. */
  fun fnv1a64(s: String): Long {
    var h = FNV_OFFSET
    fun up(b: Int) { h = (h xor (b.toLong() and 0xFF)) * FNV_PRIME }
    var i = 0
    while (i < s.length) {
      val c = s.codePointAt(i)
      i += Character.charCount(c)
      when {
        c < 0x80 -> up(c)
        c < 0x800 -> { up(0xC0 or (c shr 6)); up(0x80 or (c and 0x3F)) }
        c < 0x10000 -> { up(0xE0 or (c shr 12)); up(0x80 or ((c shr 6) and 0x3F)); up(0x80 or (c and 0x3F)) }
        else -> {
          up(0xF0 or (c shr 18)); up(0x80 or ((c shr 12) and 0x3F))
          up(0x80 or ((c shr 6) and 0x3F)); up(0x80 or (c and 0x3F))
        }
      }
    }
    return h
  }

  /** Base-36 of the group's unsigned FNV-1a hash. */
  fun categoryId(group: String): String = "" + java.lang.Long.toUnsignedString(fnv1a64(group), 36)
}
