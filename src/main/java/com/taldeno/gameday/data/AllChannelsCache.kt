package com.taldeno.gameday.data

import java.io.File
import java.io.Writer

/**
 * Whole-playlist cache for the channel browser: every channel plus the category names, in two
 * small TSVs.
 *  - all_channels.tsv : version line, then `id TAB category_id TAB icon TAB hasGuide TAB archiveDays TAB epgId TAB name`
 *  - categories.tsv   : `category_id TAB category_name` per line
 */
object AllChannelsCache {
    // Header written by save(). load() also reads older layouts: "v2" (5 columns, adds hasGuide),
    // "v3" (6, adds archiveDays), "v4" (7, adds the EPG id); any other first line is read as a row
    // of the 4-column id / category / icon / name layout.
    private const val VERSION = ""
    private const val V3 = ""
    private const val V2 = ""

    fun save(dir: File, channels: List<LiveChannel>, categories: Map<String, String>) {
        write(File(dir, "all_channels.tsv")) { w ->
            w.append(VERSION).append('\n')
            for (ch in channels) {
                val icon = (ch.icon ?: "").replace('\t', ' ')
                val ep = (ch.epgId ?: "").tsv()
                w.append(ch.id.toString()).append('\t').append(ch.categoryId).append('\t')
                    .append(icon).append('\t').append(if (ch.hasGuide) '1' else '0').append('\t')
                    .append(ch.archiveDays.toString()).append('\t').append(ep).append('\t')
                    .append(ch.name.tsv()).append('\n')
            }
        }
        write(File(dir, "categories.tsv")) { w ->
            for ((id, name) in categories) {
                w.append(id).append('\t').append(name.tsv()).append('\n')
            }
        }
    }

    /** Category names (id → name), or null if either cache file is missing. */
    fun loadCategories(dir: File): Map<String, String>? {
        val catFile = File(dir, "categories.tsv")
        if (!File(dir, "all_channels.tsv").exists() || !catFile.exists()) return null
        return catFile.readLines().mapNotNull { line ->
            val parts = line.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            parts[0] to parts[1]
        }.toMap()
    }

    /** Time of the cache's last save (epoch ms), 0 if none. */
    fun savedAt(dir: File): Long = File(dir, "all_channels.tsv").lastModified()

    fun load(dir: File): Pair<List<LiveChannel>, Map<String, String>>? {
        val chFile = File(dir, "all_channels.tsv"); val catFile = File(dir, "categories.tsv")
        if (!chFile.exists() || !catFile.exists()) return null
        val categories = catFile.readLines().mapNotNull { line ->
            val parts = line.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            parts[0] to parts[1]
        }.toMap()
        val names = HashMap<String, String>()       // interner → one shared String per category id / EPG id
        val channels = ArrayList<LiveChannel>(55_000)
        chFile.useLines { seq ->
            val it = seq.iterator()
            if (!it.hasNext()) return Pair(emptyList(), categories)
            val ver = it.next()
            val cols = when (ver) { "v2" -> 5; "v3" -> 6; "v4" -> 7; else -> 4 }
            if (cols > 4 && !it.hasNext()) return Pair(emptyList(), categories)
            val lineSep = charArrayOf('\t')
            var line: String = if (cols > 4) it.next() else ver   // no known version line — `line` is already a channel row
            while (true) {
                val f = line.split(*lineSep, limit = cols)
                if (f.size == cols) {
                    val id = f[0].toLongOrNull()
                    if (id != null) {
                        val hasGuide = cols > 4 && f[3] == "1"
                        val archiveDays = if (cols > 5) f[4].toIntOrNull() ?: 0 else 0
                        val epgId = if (cols > 6) f[5].takeIf { it.isNotEmpty() }?.let { names.getOrPut(it) { it } } else null
                        channels.add(LiveChannel(id, f[cols - 1], names.getOrPut(f[1]) { f[1] }, f[2].takeIf { it.isNotEmpty() }, hasGuide, archiveDays, epgId))
                    }
                }
                val next = if (it.hasNext()) it.next() else break
                line = next
            }
        }
        return Pair(channels, categories)
    }

    // Writes to a sibling .tmp file, then renames it over the target.
    private fun write(file: File, body: (Writer) -> Unit) {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.bufferedWriter().use(body)
        tmp.renameTo(file)
    }

    private fun String.tsv() = replace('\t', ' ').replace('\n', ' ')   // fields never contain tabs
}
