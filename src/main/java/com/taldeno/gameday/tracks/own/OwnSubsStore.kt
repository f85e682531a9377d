package com.taldeno.gameday.tracks.own

import java.io.File
import java.security.SecureRandom
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * On-device store for subtitle tracks.
 *
 * Layout: a text file per track plus ONE index that carries the metadata, so
 * listing tracks needs only the index while each track's file can be deleted
 * on its own.
 *
 * Budgeted by total bytes and file count: when over, the least recently
 * touched tracks are evicted first.
 */
class OwnSubsStore(
  private val dir: File,
  private val clock: () -> Long = System::currentTimeMillis,
  private val random: SecureRandom = SecureRandom(),
  private val maxBytes: Long = MAX_BYTES,
  private val maxFiles: Int = MAX_FILES,
) {
  /**
   * Null means the index has not been read yet. Every save replaces it, so reads never hit disk
   * twice.
   */
  private var cache: List<OwnSub>? = null

  /** Every kept track. */
  @Synchronized
  fun all(): List<OwnSub> = cache ?: read().also { cache = it }

  /** The tracks for one film, newest per language. */
  @Synchronized
  fun forFilm(film: FilmKey): List<OwnSub> =
    all().filter { it.fits(film) }
      .sortedByDescending { it.added }
      .distinctBy { it.lang } // newest kept per lang

  /** Every kept track bound to a show, newest first. */
  @Synchronized
  fun forShow(show: ShowKey): List<OwnSub> =
    all().filter { show.owns(it) }.sortedByDescending { it.added }

  @Synchronized
  fun get(id: String): OwnSub? = all().firstOrNull { it.id == id }

  /** Raw text of a kept track. Null when its file is missing or unreadable. */
  @Synchronized
  fun text(id: String): String? = runCatching {
    textFile(id).takeIf { it.isFile }?.readText(Charsets.UTF_8)
  }.getOrNull()

  /** Keep one upload against its single key. */
  @Synchronized
  fun add(film: FilmKey, read: OwnSubsUpload.Result.Ok): OwnSub =
    addAll(listOf(film to read)).subs.single()

  /**
   * Keep a batch under ONE pack id — the given one, or a fresh one.
   *
   * A new track replaces any kept track that fits the same key and has the
   * same language. The tracks just added and those in [keep] are never
   * evicted by this call.
   */
  @Synchronized
  fun addAll(
    files: List<Pair<FilmKey, OwnSubsUpload.Result.Ok>>,
    pack: String? = null,
    keep: Set<String> = emptySet(),
  ): Kept {
    val pack = pack ?: newId()
    val now = clock()
    dir.mkdirs()
    // Each file gets its own id but the whole batch shares one pack id and one added time.
    val fresh = files.map { (film, ok) ->
      // Size is taken from the exact bytes written so cap accounting matches
      // real disk use.
      val bytes = ok.text.toByteArray(Charsets.UTF_8)
      val sub = OwnSub(
        id = newId(),
        stream = film.stream,
        title = film.title,
        year = film.year,
        episode = film.episode,
        lang = ok.lang,
        format = ok.parsed.format.name.lowercase(),
        encoding = ok.encoding,
        cues = ok.parsed.cues.size,
        name = ok.name,
        added = now,
        size = bytes.size.toLong(),
        pack = pack,
      )
      writeAtomically(textFile(sub.id), bytes)
      sub to film
    }
    val index = all()
    val replaced = index.filter { old -> fresh.any { (sub, film) -> old.fits(film) && old.lang == sub.lang } }
    // Fresh tracks come first, so when an incoming track replaces a kept one with the same key and
    // language, the kept one is gone and only the fresh one lists.
    val merged = fresh.map { it.first } + index.filterNot { it in replaced }
    // Tracks written in this call, and any the caller asks to keep, are
    // spared by eviction.
    val freshIds = fresh.map { it.first.id }.toSet()
    val dropped = overCaps(merged, freshIds + keep)
    // The index is written before track files are deleted, so a kill in between leaves stray files
    // rather than index entries pointing at missing text.
    save(merged.filterNot { it in dropped })
    (replaced + dropped).forEach { textFile(it.id).delete() }
    return Kept(fresh.map { it.first }, pack, dropped.size)
  }

  private fun overCaps(merged: List<OwnSub>, keep: Set<String>): List<OwnSub> {
    var bytes = merged.sumOf(::sizeOf)
    var files = merged.size
    // Only tracks outside keep are candidates, oldest touched first. The running totals start from
    // the whole merged list, so eviction can stop once both caps are met even when the kept tracks
    // alone are over.
    return merged.filter { it.id !in keep }
      .sortedBy { it.touched }
      .asSequence()
      .takeWhile { bytes > maxBytes || files > maxFiles }
      .onEach { bytes -= sizeOf(it); files-- }
      .toList()
  }

  /**
   * A recorded size of zero or less falls back to the file length, which is 0 when the file is
   * missing.
   */
  private fun sizeOf(o: OwnSub): Long =
    o.size.takeIf { it > 0 } ?: textFile(o.id).length() // no recorded size: use the file's length

  /**
   * Reposition a kept track. Returns the moved track, or null if the id is
   * unknown. The store never touches the player.
   */
  @Synchronized
  fun setOffset(id: String, offsetMs: Long): OwnSub? = move(id, offsetMs)?.sub

  /** The move and how many tracks it carried. */
  @Synchronized
  fun move(id: String, offsetMs: Long): Moved? {
    val sub = get(id) ?: return null
    // Offsets are clamped to ten minutes either way, e.g. 900000 becomes 600000.
    val clamped = offsetMs.coerceIn(-600_000, 600_000)
    // The lead is marked ownTiming, so a later move of a sibling in the same pack no longer
    // carries it along.
    val updated = sub.copy(offsetMs = clamped, ownTiming = true)
    var carried = 0
    // The whole pack slides together: every sibling of the same language
    // takes the lead's offset. Tracks with their own timing keep it and stay
    // unmarked.
    val next = all().map {
      when {
        it.id == id -> updated
        follows(it, sub) -> { carried++; it.copy(offsetMs = clamped) }
        else -> it
      }
    }
    save(next)
    return Moved(updated, carried)
  }

  /** How many tracks would follow this lead in a move. */
  @Synchronized
  fun followers(sub: OwnSub): Int = all().count { follows(it, sub) }

  /**
   * An empty pack never links tracks, so packless tracks always move alone.
   */
  private fun follows(o: OwnSub, lead: OwnSub): Boolean =
    o.id != lead.id && lead.pack.isNotEmpty() && o.pack == lead.pack &&
      o.lang == lead.lang && !o.ownTiming

  /** Mark a track as just used, so eviction takes it last. */
  @Synchronized
  fun touch(id: String) {
    // Unknown ids return without rewriting the index.
    if (get(id) == null) return
    val now = clock()
    save(all().map { if (it.id == id) it.copy(used = now) else it })
  }

  /** Delete one track. */
  @Synchronized
  fun remove(id: String): Boolean = removeAll(setOf(id)) > 0

  /** Delete several tracks with one index write; returns how many were removed. */
  @Synchronized
  fun removeAll(ids: Set<String>): Int {
    val gone = all().filter { it.id in ids }
    if (gone.isEmpty()) return 0
    // One index write covers the whole batch. Files are deleted only after the index no longer
    // lists them.
    save(all().filter { it.id !in ids })
    gone.forEach { textFile(it.id).delete() }
    return gone.size
  }

  private fun save(list: List<OwnSub>) {
    dir.mkdirs()
    writeAtomically(index(), JSON.encodeToString(LIST, list).toByteArray())
    cache = list
  }

  private fun read(): List<OwnSub> = index().takeIf { it.isFile }?.let {
    // An unparsable index reads as empty, so every track is dropped from listings. Their files
    // remain until overwritten or removed.
    runCatching { JSON.decodeFromString(LIST, it.readText()) }.getOrDefault(emptyList())
  } ?: emptyList()

  /** Write-then-rename so a kill mid-write never leaves a torn file to parse. */
  private fun writeAtomically(f: File, bytes: ByteArray) {
    val tmp = File(f.parentFile, "${f.name}.tmp")
    tmp.writeBytes(bytes)
    // When rename fails because the target exists, the target is deleted and the rename retried.
    // The retry's result is not checked.
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
  }

  private fun index() = File(dir, "index.json")
  /**
   * Only hex characters survive, so an id can't reach outside dir. Ids from newId are always 16
   * lowercase hex characters, which pass unchanged.
   */
  private fun textFile(id: String) = File(dir, "${id.filter { it in HEX }}.txt")

  private fun newId(): String = ByteArray(8).also(random::nextBytes)
    .joinToString("") { "%02x".format(it) }

  /** What one `addAll` did. */
  class Kept(val subs: List<OwnSub>, val pack: String, val dropped: Int)

  class Moved(val sub: OwnSub, val carried: Int)

  companion object {
    /**
     * 50 MiB.
     */
    const val MAX_BYTES = 50L shl 20
    const val MAX_FILES = 3000
    private const val HEX = "0123456789abcdef"
    private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val LIST = ListSerializer(OwnSub.serializer())
  }
}
