package com.taldeno.gameday.data

import android.content.Context
import com.taldeno.gameday.walls.StaticWalls
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Keeps the walls list fresh: the copy shipped in the assets is the fallback, and a
 * downloaded copy is fetched at most once a day and kept in prefs.
 */
object WallsSite {
    private const val PREFS = "yagi_update"
    private const val KEY = "walls"
    private const val AT = "walls_at"
    private const val EVERY_MS = 24L * 60 * 60 * 1000

    /** Reads the walls file bundled in the assets; null if it is missing or unreadable. */
    private val baked: (Context) -> StaticWalls? = { context ->
        runCatching { context.assets.open("walls.json").bufferedReader().readText() }
            .getOrNull()?.let { StaticWalls.parse(it) }
    }

    /** The bundled list, parsed on first use. */
    @Volatile private var bakedCopy: StaticWalls? = null

    /**
     * Set from prefs on first use and replaced after each successful download; null means no
     * usable download yet.
     */
    @Volatile private var served: StaticWalls? = null
    /**
     * Flipped before reading prefs, so a later call never reads them again, even if the stored
     * text fails to parse.
     */
    @Volatile private var loaded = false

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    }

    /** The list to draw from: whatever was last downloaded, else whatever shipped with the build. */
    fun current(context: Context): StaticWalls? {
        if (!loaded) {
            loaded = true
            served = StaticWalls.parse(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null),
            )
        }
        // The bundled list is parsed once and cached; while it is null the assets are read again
        // on each call.
        val floor = bakedCopy ?: baked(context).also { bakedCopy = it }
        return StaticWalls.pick(served, floor)
    }

    /** At most once a day. Keeps the previous list when the download fails. */
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(AT, 0L)
        // The last < 1 check forces a fetch on first run, and the last > now check forces one when
        // the clock has gone backwards. For example, last = 1000 and now = 500 would otherwise
        // skip fetches until the clock passes last + 24h.
        if (last in 1..now && now - last < EVERY_MS) return@withContext

        // Network errors, non-2xx replies and an empty body all become null, and parse then yields
        // null, so the saved list stays unchanged.
        val body = runCatching {
            http.newCall(
                Request.Builder().url("https://updates.example/walls.json")
                    .header("Cache-Control", "no-cache").build(),
            ).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull()
        val walls = StaticWalls.parse(body) ?: return@withContext
        // The time is stored only on success, so a failed download is tried again on the next call
        // rather than a day later.
        prefs.edit()
            .putString(KEY, StaticWalls.encode(walls))
            .putLong(AT, now)
            .apply()
        served = walls
        loaded = true
    }
}
