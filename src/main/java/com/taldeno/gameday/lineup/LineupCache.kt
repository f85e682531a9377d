package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel
import java.io.File

/**
 * On-disk snapshot of the last [Lineup], stored as tab-separated rows, so a launch can paint
 * from local storage instead of re-walking the channel catalog.
 *
 * Channels are stored by their guide ids and resolved back to [LiveChannel]s against the
 * current guide when loaded.
 */
internal object LineupCache {

    /** Bump when the cached shape changes so a stale layout is re-walked instead of misread. */
    private const val HEADER = ""
    private const val HEADER_V1 = ""
    private const val FILE = "lineup.tsv"

    /**
     * Changes whenever [channels], [categories], [countries], or [hints] change — the only
     * inputs the walk reads. A cache whose key doesn't match is never served as current: that's
     * what forces a re-walk after a guide refresh renumbers channels or a category changes.
     *
     * [signature] lets a caller fold in further content the walk depends on but the
     * [channels] list alone doesn't show: when it changes, a cached lineup built on the old
     * data is re-walked instead of misread.
     */
    fun key(
        channels: List<LiveChannel>,
        categories: Map<String, String>,
        countries: List<String>,
        hints: Hints,
        signature: String = "",
    ): String {
        // Single-pass multiplicative mix over (id, name, category, hasGuide, icon) of every
        // channel + each category mapping.
        var h = 1125899906842597L
        fun Long.mix(): Long { var x = (this xor h) * -0x61C8864680B583EBL; x = x xor (x ushr 29); return x }
        fun String.mix(): Long = ((hashCode().toLong() shl 32) or length.toLong()).mix()
        for (c in channels) { h = c.id.mix(); h = c.name.mix(); h = c.categoryId.mix(); h = (if (c.hasGuide) 1L else 0L).mix(); h = (c.icon ?: "").mix() }
        for ((id, name) in categories) { h = id.mix(); h = name.mix() }
        val h2 = hints.regions.sorted().joinToString(",") + if (hints.preferWest) "/west" else "/east"
        return "3 ${channels.size} ${java.lang.Long.toHexString(h)} ${countries.joinToString(",")} $h2".let { if (signature.isEmpty()) it else "$it $signature" }
    }

    class Loaded(val lineup: Lineup, val current: Boolean)

    /** Rewrite the snapshot file for [key]. */
    fun save(dir: File, key: String, lineup: Lineup) {
        val s = StringBuilder(256 * 1024)
        s.append("").append(flat(key)).append('\n')
        // N = a network's channel, L = a local channel, F = a national feed; then the market
        // summaries, the "More" groups and the per-country section counts.
        for ((key, nets) in lineup.networks) {
            s.append("").append(key).append('\n')
            for (ch in nets) saveChannel(s, 'N', ch)
        }
        for (ch in lineup.locals) saveChannel(s, 'L', ch)
        for (ch in lineup.nationalFeeds) saveChannel(s, 'F', ch)
        for (m in lineup.markets) {
            s.append("").append(flat(m.key)).append('\t').append(flat(m.name)).append('\t')
                .append(m.stations).append('\t').append(m.affiliates.joinToString("|") { flat(it) }).append('\n')
        }
        for (g in lineup.more) {
            s.append("").append(flat(g.categoryId)).append('\t').append(g.country)
                .append('\t').append(flat(g.title)).append('\t').append(g.section.name).append('\t')
                .append(g.channels.joinToString(",") { it.id.toString() }).append('\n')
        }
        // Per-country section counts.
        for ((country, cs) in lineup.counts) {
            s.append("").append(country).append('\t')
                .append(cs.entries.joinToString(",") { "${it.key.name}=${it.value}" }).append('\n')
        }
        // Write-to-temp-then-rename: a load only ever sees a complete file.
        File(dir, "$FILE.tmp").apply { writeText(s.toString()) }.renameTo(File(dir, FILE))
    }

    /**
     * Read the snapshot, resolving the recorded channel ids against the current guide [byId].
     * Null when the file is absent or unparseable, or when the cache is current but a recorded
     * channel is no longer in the guide.
     */
    fun load(dir: File, key: String, byId: Map<Long, LiveChannel>): Loaded? {
        val f = File(dir, FILE)
        if (!f.exists()) return null
        return try {
            f.bufferedReader().use { reader ->
                val header = reader.readLine()
                val v1 = when (header) { HEADER -> false; HEADER_V1 -> true; else -> return null }
                // A v1 file is never current, but its channel rows are still parsed.
                val current = reader.readLine() == flat(key) && !v1
                val networks = LinkedHashMap<String, MutableList<TvChannel>>()
                val locals = ArrayList<TvChannel>()
                val nationalFeeds = ArrayList<TvChannel>()
                val markets = ArrayList<Market>()
                val more = ArrayList<MoreGroup>()
                val counts = LinkedHashMap<String, Map<TvSection, Int>>()
                val resolvedChannels = HashMap<Long, TvChannel>()
                // A network's channels follow its row, under that row's key.
                var network = ""
                while (true) {
                    val line = reader.readLine() ?: break
                    val f2 = line.split(*charArrayOf())
                    when (f2[0]) {
                        "" -> { network = f2[1]; networks.getOrPut(network) { ArrayList() } }
                        // Column 5 is the guide id, 6 the affiliate, 7 the call sign.
                        "", "", "" -> {
                            if (v1) { require(f2.size == 11) } else { require(f2.size == 12) }
                            val chans = resolveChannels(byId, current, f2[10]) ?: return null
                            if (chans.isNotEmpty()) {
                                val guideId = f2[5].toLongOrNull()?.takeIf { g -> chans.any { it.id == g } }
                                    ?: chans.firstOrNull { it.hasGuide }?.id
                                val ch = TvChannel(
                                    key = f2[1], country = f2[2], name = f2[9], section = TvSection.valueOf(f2[3]),
                                    genre = f2[4].takeIf(String::isNotEmpty)?.let(Genre::valueOf),
                                    variants = chans, guideId = guideId, affiliate = f2[6].takeIf { it.isNotEmpty() },
                                    callSign = f2[7].takeIf { it.isNotEmpty() },
                                    markets = if (f2[8].isEmpty()) emptyList() else f2[8].split(*charArrayOf()),
                                    logo = if (v1) chans.firstNotNullOfOrNull { it.icon?.takeIf(String::isNotBlank) }
                                    else f2[11].takeIf { it.isNotEmpty() },
                                )
                                // Map each of the tile's channel ids to the tile.
                                for (c in chans) resolvedChannels[c.id] = ch
                                when (f2[0]) { "" -> networks.getOrPut(network) { ArrayList() }.add(ch); "" -> locals.add(ch); else -> nationalFeeds.add(ch) }
                            }
                        }
                        "" -> { require(f2.size == 5); markets.add(Market(f2[1], f2[2], f2[3].toInt(), if (f2[4].isEmpty()) emptyList() else f2[4].split(*charArrayOf()))) }
                        "" -> { require(f2.size == 6); resolveChannels(byId, current, f2[5])?.let { if (it.isNotEmpty()) more.add(MoreGroup(f2[1], f2[2], f2[3], TvSection.valueOf(f2[4]), it)) } ?: return null }
                        "" -> { require(f2.size == 3); counts[f2[1]] = if (f2[2].isEmpty()) emptyMap() else f2[2].split(',').associate { e -> val kv = e.split(*charArrayOf()); TvSection.valueOf(kv[0]) to kv[1].toInt() } }
                        else -> return null
                    }
                }
                Loaded(Lineup(networks, locals, nationalFeeds, markets, more, resolvedChannels, counts), current)
            }
        } catch (_: Throwable) { null }
    }

    /** Id→channel for [ids], or null when a channel is gone AND [current] (the data moved under us). */
    private fun resolveChannels(byId: Map<Long, LiveChannel>, current: Boolean, ids: String): List<LiveChannel>? {
        if (ids.isEmpty()) return emptyList()
        val out = ArrayList<LiveChannel>()
        for (s in ids.split(',')) { val c = byId[s.toLong()]; if (c != null) out.add(c) else if (current) return null }
        return out
    }

    // One channel row: tag, key, country, section, genre, guide id, affiliate, call sign,
    // markets, name, variant ids, logo.
    private fun saveChannel(s: StringBuilder, tag: Char, c: TvChannel) {
        s.append(tag).append('\t').append(flat(c.key)).append('\t').append(c.country).append('\t')
        s.append(c.section.name).append('\t').append(c.genre?.name ?: "").append('\t').append(c.guideId?.toString() ?: "")
        s.append('\t').append(flat(c.affiliate ?: "")).append('\t').append(flat(c.callSign.orEmpty()))
        s.append('\t').append(c.markets.joinToString("|") { flat(it) })
        s.append('\t').append(flat(c.name)).append('\t').append(c.variants.joinToString(",") { it.id.toString() })
        s.append('\t').append(flat(c.logo ?: "")).append('\n')
    }

    private fun flat(s: String) = s.replace('\t', ' ').replace('\n', ' ')
}
