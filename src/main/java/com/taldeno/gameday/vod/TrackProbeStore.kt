/*
 * Caches probed track lists by key in a map mirrored to a JSON file. load must run before get can
 * see saved entries. put updates the map and rewrites the whole file through a temp file renamed
 * over it. shared hands out one instance per absolute path, so callers on the same file share the
 * map and its lock.
 */
package com.taldeno.gameday.vod

import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The probed track lists, by probe key, kept in [file] so each file is read once.
 * Loaded on first use and written back after every new answer.
 */
class TrackProbeStore(private val file: File) {
    private val map = HashMap<String, FileTracks>()

    @Volatile
    var loaded = false
        private set

    fun load() {
        if (loaded) return
        synchronized(map) {
            // Checked again under the lock, so racing callers read the file only once.
            if (loaded) return
            if (file.exists()) {
                runCatching { JSON.decodeFromString(SERIALIZER, file.readText()) }
                    .getOrNull()?.forEach { (k, v) -> map.putIfAbsent(k, v) }
            }
            loaded = true
        }
    }

    fun get(key: String): FileTracks? = synchronized(map) { map[key] }

    fun put(key: String, t: FileTracks) {
        val snapshot = synchronized(map) {
            map[key] = t
            // The copy is taken under the lock, so encoding and the disk write happen outside it.
            HashMap(map)
        }
        runCatching {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(JSON.encodeToString(SERIALIZER, snapshot))
            // If the rename fails, the old file is deleted and the rename retried. Write errors
            // are swallowed, and the map keeps the new value either way.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
    }

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }
        private val SERIALIZER = MapSerializer(String.serializer(), FileTracks.serializer())

        private val instances = HashMap<String, TrackProbeStore>()

        /** One store per file path while the process lives. */
        fun shared(file: File): TrackProbeStore = synchronized(instances) {
            instances.getOrPut(file.absolutePath) { TrackProbeStore(file) }
        }
    }
}
