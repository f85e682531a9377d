/*
 * Writes the home screen's rows of games (each game's favorite flag and stream options) to a JSON
 * file and reads them back. save flattens each stream's channel into plain fields inside private
 * serializable classes. load decodes those classes and rebuilds channels through one
 * Channel.Factory. A snapshot that is missing, undecodable or too old yields null, so callers must
 * cope with having nothing to show.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.StreamOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * 首頁整排資料（各時區場次＋候選源）的磁碟快照。
 *
 * 存上次可用資料，冷啟時可直接呈現。TTL 8 小時，超過即不使用。
 */
object HomeSnapshot {

    /**
     * The age check uses strict greater-than, so a snapshot exactly eight hours old is still
     * accepted.
     */
    private val MAX_AGE: Duration = Duration.ofHours(8)
    /**
     * Ignoring unknown keys lets load read a file with fields these classes don't declare, instead
     * of failing and returning null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private class Snap(val savedAt: Long, val rows: List<Row>)

    @Serializable
    private class Row(val title: String, val games: List<Item>)

    @Serializable
    private class Item(val game: Game, val favorite: Boolean, val streams: List<Stream>)

    /**
     * archiveDays and net have defaults, so a file without those keys still decodes, giving 0 and
     * null.
     */
    @Serializable
    private class Stream(
        val id: Long,
        val name: String,
        val category: String,
        val label: String,
        val score: Int,
        val archiveDays: Int = 0,
        val net: String? = null,
    )

    fun save(file: File, rows: List<GameRow>) {
        val snap = Snap(
            savedAt = System.currentTimeMillis(),
            rows = rows.map { row ->
                Row(
                    row.title,
                    row.games.map { v ->
                        Item(
                            v.game,
                            v.favorite,
                            v.streams.map { s ->
                                Stream(
                                    s.channel.id,
                                    s.channel.name,
                                    s.channel.category,
                                    s.label,
                                    s.score,
                                    s.channel.archiveDays,
                                    s.net,
                                )
                            },
                        )
                    },
                )
            },
        )
        // 先寫 .tmp 再 rename：避免寫到一半留下壞檔
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(snap))
        tmp.renameTo(file)
    }

    /** 回傳 (rows, savedAt)；無檔 / 損毀 / 超過 [MAX_AGE] → null。 */
    fun load(file: File): Pair<List<GameRow>, Instant>? {
        if (!file.exists()) return null
        // Any read or decode exception, such as truncated JSON, is swallowed and treated like a
        // missing file.
        val snap = runCatching { json.decodeFromString<Snap>(file.readText()) }.getOrNull() ?: return null
        val savedAt = Instant.ofEpochMilli(snap.savedAt)
        // Example: saved at 01:00 and loaded at 09:00:01 gives 8h1s, which is over the limit, so
        // the result is null. A savedAt in the future gives a negative duration and passes.
        if (Duration.between(savedAt, Instant.now()) > MAX_AGE) return null
        // One factory instance is shared by every stream rebuilt in this call.
        val channelFactory = Channel.Factory()
        val rows = snap.rows.map { row ->
            GameRow(
                row.title,
                row.games.map { item ->
                    GameView(
                        game = item.game,
                        favorite = item.favorite,
                        streams = item.streams.map { s ->
                            StreamOption(
                                channel = channelFactory.create(s.id, s.name, s.category, s.archiveDays),
                                label = s.label,
                                score = s.score,
                                net = s.net,
                            )
                        },
                    )
                },
            )
        }
        // The instant returned is the save time read from the file, not the load time.
        return rows to savedAt
    }
}
