package com.taldeno.gameday.hopper

/** Remembers which copy of a game to start on, and whether it was HLS. */
class GoodStreams(
	saved: String?,
	private val save: (String) -> Unit = {},
) {
	/** Key -> the remembered stream id and its HLS flag, oldest first. */
	private val map = linkedMapOf<String, Pair<Long, Boolean>>()

	init {
		for (entry in saved.orEmpty().split(";")) {
			// Skips malformed or blank-keyed entries instead of failing, so a damaged saved string
			// still loads the rest; a null one yields an empty map.
			val (id, v) = entry.split("=", limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() } ?: continue
			val (stream, hls) = v.split(":").takeIf { it.size == 2 } ?: continue
			val streamId = stream.toLongOrNull() ?: continue
			map[id] = streamId to hls.toBoolean()
		}
	}

	/** The stream to start on, when one is remembered. */
	fun get(key: String): Pair<Long, Boolean>? = map[key]

	fun remember(key: String, streamId: Long, hls: Boolean) {
		// Skip the write when nothing changed.
		if (map[key] == (streamId to hls)) return
		// Removing before reinserting moves the key to the newest position; a plain overwrite
		// would keep its old place.
		map.remove(key)
		map[key] = streamId to hls
		// Evicts from the front, the least recently remembered key, until at most MAX remain.
		while (map.size > MAX) map.remove(map.keys.first())
		save(encode())
	}

	/** Drops the remembered copy if it is the given one. */
	fun forget(key: String, streamId: Long) {
		val cur = map[key] ?: return
		if (cur.first != streamId) return
		map.remove(key)
		save(encode())
	}

	fun encode(): String =
		map.entries.joinToString(";") { (k, x) -> "$k=${x.first}:${x.second}" }

	companion object {
		/** Most entries kept; the oldest go first. */
		const val MAX = 40

		/** Prefer the remembered copy unless it is no longer offered or should be
		 *  avoided; otherwise the fallback, not as HLS. */
		fun pickCopy(
			remembered: Pair<Long, Boolean>?,
			copies: List<Long>,
			avoid: (Long) -> Boolean,
			fallback: Long?,
		): Pair<Long?, Boolean> {
			// A remembered copy no longer offered falls through to the fallback, which may itself
			// be null.
			val picked = remembered?.takeIf { (stream, _) -> stream in copies && !avoid(stream) }
			return picked?.let { it.first to it.second } ?: (fallback to false)
		}
	}
}
