package com.taldeno.gameday.data

import com.taldeno.gameday.match.Channel
import java.io.File
import java.io.IOException

/** A persisted snapshot of the matched channel list, so cold starts can show channels
 *  without re-parsing the whole playlist.
 *
 *  Format: version line, then (for versions that carry one) the profile signature line, then
 *  tab-separated rows:
 *  - v2: id, country, category, catNorm, norm, name
 *  - v3/v4: + archiveDays before the name
 *  - v5: + epgId after archiveDays, right before the (last) display name */
object ChannelCache {
    private const val V2 = ""
    private const val V3 = ""
    private const val V4 = ""
    private const val VERSION = ""

    /** Sidecar file holding the persisted match rules, written alongside the cache by [save]. */
    fun rulesFile(file: File) = File(file.parentFile, "${file.name}.rules")

    fun save(file: File, channels: List<Channel>, signature: String = "",
             rules: String = SportsChannels.rules(signature)) {
        // Atomic: write to a sibling .tmp, then rename over the real file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.bufferedWriter().use { w ->
            w.append(VERSION).append('\n').append(signature.tsv()).append('\n')
            for (c in channels) {
                w.append(c.id.toString()).append('\t').append(c.country).append('\t')
                    .append(c.category.tsv()).append('\t').append(c.catNorm).append('\t')
                    .append(c.norm).append('\t').append(c.archiveDays.toString()).append('\t')
                    // EPG id goes right before the (last) name: empty = no EPG.
                    .append((c.epgId ?: "").tsv()).append('\t')
                    .append(c.name.tsv()).append('\n')
            }
        }
        tmp.renameTo(file)
        rulesFile(file).writeText(rules)
    }

    /** Same as [save] but keeps the file's lastModified. */
    fun saveKeepingDate(file: File, channels: List<Channel>, signature: String) {
        val old = file.lastModified()
        save(file, channels, signature)
        if (old > 0) file.setLastModified(old)
    }

    /** Convenience: just the channel list from [read]. */
    @Throws(IOException::class)
    fun load(file: File, signature: String = ""): List<Channel> = read(file, signature).channels

    class Read(val channels: List<Channel>, val otherProfile: Boolean, val rules: String = "")

    /** Parse the cache. [Read.otherProfile] is set (with an empty list) when the cache's
     *  signature doesn't match [signature]; a missing file or unknown version gives an empty,
     *  unflagged result. */
    @Throws(IOException::class)
    fun read(file: File, signature: String = ""): Read {
        if (!file.exists()) return Read(emptyList(), false)
        // Sidecar rules; empty if missing or unreadable.
        val rulesFile = rulesFile(file)
        val rules = if (rulesFile.exists())
            runCatching { rulesFile.readText().trim() }.getOrDefault("") else ""
        file.bufferedReader().use { r ->
            val version = r.readLine()
            // Only stamped versions carry a signature line.
            val cacheSig = if (version == V4 || version == VERSION) r.readLine().orEmpty() else ""
            val cols = when (version) {
                "v2" -> 6
                "v3", "v4" -> 7
                "v5" -> 8           // + epg id column
                else -> return Read(emptyList(), false)
            }
            if (cacheSig != signature) return Read(emptyList(), true)
            // Pre-sized list; the interner shares repeated country/category strings.
            val out = ArrayList<Channel>(25_000)
            val interner = HashMap<String, String>()
            // One split per row, limited to `cols` fields.
            val parts = r.lineSequence()
            for (line in parts) {
                val f = line.split('\t', limit = cols)
                if (f.size == cols) {
                    val id = f[0].toLongOrNull() ?: continue
                    out.add(Channel(
                        id = id,
                        name = f[cols - 1],                 // last field, whatever the version
                        category = interner.getOrPut(f[2]) { f[2] },
                        norm = f[4],
                        catNorm = interner.getOrPut(f[3]) { f[3] },
                        country = interner.getOrPut(f[1]) { f[1] },
                        archiveDays = if (cols >= 7) f[5].toIntOrNull() ?: 0 else 0,
                        // v5's epg id, interned as well.
                        epgId = if (cols == 8) f[6].takeIf { it.isNotEmpty() }?.let { interner.getOrPut(it) { it } } else null
                    ))
                }
            }
            return Read(out, false, rules)
        }
    }

    private fun String.tsv() = replace('\t', ' ').replace('\n', ' ')  // fields never contain tabs
}
