/*
 * Keeps translated subtitle lines on disk as one JSON map per language folder, film-and-model hash
 * and track hash. save merges a batch into its track's file, loadFilm merges every file sharing
 * the film-and-model prefix, and clear wipes a whole language folder. All three lock on the
 * instance.
 */
package com.taldeno.gameday.tracks.translate

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Translated lines kept on disk, so a film watched again shows its lines at once.
 *
 * One JSON map (source line → translation) per film, subtitle track and model, under a folder
 * per language: `dir/<lang>/<film+model hash>-<track hash>.json`.
 */
class TranslationCache(private val dir: File) {

    /** Where one batch of lines is filed. */
    data class Key(val stream: String, val track: String, val lang: String, val modelTag: String)

    /** Every line remembered for the film in [lang] by the model [modelTag], over all its tracks. */
    @Synchronized
    fun loadFilm(stream: String, lang: String, modelTag: String): Map<String, String> {
        /**
         * This is the same hash fileOf puts before the dash, so the prefix picks out every track
         * file of this film and model.
         */
        val prefix = hash("$modelTag\n$stream") + "-"
        /**
         * A missing language folder makes listFiles return null, which gives an empty map.
         */
        val files = File(dir, lang).listFiles { f -> f.name.startsWith(prefix) } ?: return emptyMap()
        val out = HashMap<String, String>()
        /**
         * When two tracks hold the same source line, the file read last decides its translation.
         */
        for (f in files) out += read(f)
        return out
    }

    @Synchronized
    fun save(key: Key, lines: List<Pair<String, String>>) {
        if (lines.isEmpty()) return
        val f = fileOf(key)
        // Existing lines are read first. For the same source line the new batch wins, and within
        // the batch the last pair wins.
        val kept = read(f) + lines
        f.parentFile?.mkdirs()
        // The full map is written to a side file, which then replaces the real one by rename
        // instead of being rewritten in place.
        val tmp = File(f.path + ".tmp")
        tmp.writeText(Json.encodeToString(LINES, kept))
        if (!tmp.renameTo(f)) tmp.delete()
    }

    /** Drops every line of [lang], as when its model changes. */
    @Synchronized
    fun clear(lang: String) {
        File(dir, lang).deleteRecursively()
    }

    private fun fileOf(key: Key): File =
        File(File(dir, key.lang), hash("${key.modelTag}\n${key.stream}") + "-" + hash(key.track) + ".json")

    /**
     * A missing, unreadable or malformed file counts as empty, so the next save rewrites it from
     * scratch.
     */
    private fun read(f: File): Map<String, String> =
        if (!f.isFile) emptyMap() else runCatching { Json.decodeFromString(LINES, f.readText()) }.getOrDefault(emptyMap())

    /**
     * For example, trackKey(null, 2, 0, null) gives "2.0.?". modelTag sorts the files by name, so
     * its hash ignores list order.
     */
    companion object {
        private val LINES = MapSerializer(String.serializer(), String.serializer())

        /** Names the model a line came from: its version and file hashes. */
        fun modelTag(model: MtModel): String =
            model.version + ":" + hash(model.files.sortedBy { it.name }.joinToString(",") { it.sha256 }).take(12)

        /** A subtitle track of the playing file: its id when it has one, else its place and language. */
        fun trackKey(id: String?, group: Int, index: Int, language: String?): String =
            id ?: "$group.$index.${language ?: "?"}"

        // Keeps the first 16 hex digits of SHA-256 over the UTF-8 bytes of s, and modelTag trims
        // that to 12.
        private fun hash(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    }
}
