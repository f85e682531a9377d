package com.taldeno.gameday.data

import com.taldeno.gameday.Pro
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Self-update: reads version.json from the site, downloads and verifies the
 * APK, and renders the settings row that drives it.
 */
object Updates {
  const val SITE = "https://gameday-updates.example/"

  /** Pure parse: null on empty/HTML/garbage or a non-positive version code. */
  fun parse(text: String): Release? = try {
    // Catches Throwable so that any decoding failure yields null instead of an exception.
    json.decodeFromString(Release.serializer(), text).takeIf { it.versionCode > 0 }
  } catch (_: Throwable) { null }

  fun encode(r: Release): String = json.encodeToString(Release.serializer(), r)

  // Unknown fields are ignored so newer site versions don't break old clients.
  private val json = Json { ignoreUnknownKeys = true }

  internal val http by lazy {
    OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
  }

  // Short budget for the pricing read.
  internal val quickHttp by lazy {
    http.newBuilder()
      .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
  }

  // APK bytes get their own client: 15 s without data ends the attempt.
  private val apkHttp by lazy {
    http.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
  }

  // Content-Range of a partial response: start offset and full size.
  private val RANGE = Regex("bytes (\\d+)-\\d+/(\\d+)")

  internal fun get(client: OkHttpClient, path: String): String? =
    client.newCall(Request.Builder().url("$SITE$path")
      .header("Cache-Control", "no-cache").build()).execute().use { r ->
      // The server's Date header feeds Pro's trusted clock.
      r.headers.getDate("Date")?.let { Pro.siteDate(it.time) }
      // The Date header is read before the status check, so error responses also feed the clock.
      if (r.isSuccessful) r.body?.string() else null
    }

  /** Version check; [stats] is an optional query string appended to the request.
   *  Null = fetch or parse failed. */
  suspend fun fetch(stats: String? = null): Release? =
    withContext(Dispatchers.IO) { get(http, "version.json${stats?.let { "?$it" } ?: ""}")?.let { parse(it) } }

  suspend fun fetchPricing(): Pricing? =
    withContext(Dispatchers.IO) { Pricing.parse(get(quickHttp, "pricing.json")) }

  /**
   * Download + verify to [dest] via a ".part" file, which is renamed into
   * place once ApkDownloader has finished.
   */
  suspend fun download(r: Release, dest: File, log: (String) -> Unit,
                       onProgress: (Float) -> Unit): File {
    // The partial file sits beside dest so the rename stays in one directory.
    val part = File(dest.path + ".part")
    ApkDownloader(
      open = { from, ifRange -> openApk(apkUrl(r), from, ifRange) },
      log = log,
    ).download(part, ApkDownloader.Expect(bytes = r.bytes, sha256 = r.sha256), onProgress)
    // Only reached after ApkDownloader.download returns without throwing, so dest is replaced by a
    // file that matched the expected size and SHA-256. dest is deleted first because renameTo can
    // fail when the target exists.
    return withContext(Dispatchers.IO) {   // verified — promote
      dest.delete(); if (!part.renameTo(dest)) throw IOException("update download: couldn't finish the file"); dest
    }
  }

  private fun openApk(url: String, from: Long, ifRange: String?): Fetch {
    // Identity encoding keeps byte offsets and Content-Length equal to the APK's own bytes, which
    // the resume offsets and size check need.
    val builder = Request.Builder().url(url).header("Accept-Encoding", "identity")
    // Range and If-Range are sent only when resuming. If-Range makes the server send the whole
    // file with a 200 when the stored validator no longer matches, so stale bytes are never glued
    // onto a changed APK.
    if (from > 0L) {
      builder.header("Range", "bytes=$from-")
      if (ifRange != null) builder.header("If-Range", ifRange)
    }
    val call = apkHttp.newCall(builder.build())
    val response = call.execute()
    return OkFetch(call, response)
  }

  /**
   * 12 h × 60 min × 60 000 ms = 43 200 000 ms.
   */
  const val CHECK_EVERY_MS: Long = 12L * 60 * 60_000

  // Progress sentinel: the APK has been handed to Android's installer.
  const val HANDED_TO_INSTALLER = 2f

  data class RowState(val line: String, val action: Action, val problem: Boolean = false)

  fun row(check: Check, release: Release?, installedCode: Int,
          progress: Float?): RowState {
    val newer = isNewer(release, installedCode)
    return when {
      // Download progress runs from 0 to 1 and is checked first, so a running download hides any
      // check state. HANDED_TO_INSTALLER (2) and negative failure values fall outside this range.
      progress != null && progress in 0f..1f ->
        RowState("Downloading… ${(progress * 100).toInt()}%", Action.NONE)
      newer && progress != null && progress >= HANDED_TO_INSTALLER ->
        RowState("Installing…", Action.INSTALL)
      check == Check.CHECKING ->
        RowState("Checking…", Action.NONE)
      check == Check.UNREACHABLE ->
        RowState("Couldn't reach the update site · OK to retry", Action.CHECK, true)
      // A negative progress marks a failed download.
      newer && progress != null && progress < 0f ->
        RowState("Update failed · OK to retry", Action.INSTALL, true)
      // release is non-null here because isNewer returned true only for a non-null release.
      newer ->
        RowState("Update to ${release!!.versionName} available · OK to install", Action.INSTALL)
      check == Check.CHECKED ->
        RowState("You're up to date", Action.CHECK)
      else -> RowState("", Action.CHECK)
    }
  }

  fun checked(fetched: Release?): Check = if (fetched == null) Check.UNREACHABLE else Check.CHECKED

  enum class Check { IDLE, CHECKING, CHECKED, UNREACHABLE }

  // The action the row's OK performs.
  enum class Action { CHECK, INSTALL, NONE }

  fun isNewer(remote: Release?, installedCode: Int): Boolean =
    remote != null && remote.versionCode > installedCode

  /**
   * A leading slash is trimmed from apk so it joins SITE, which already ends in '/', without a
   * double slash.
   */
  fun apkUrl(r: Release): String = SITE + r.apk.trimStart('/')

  fun statsState(launched: Boolean, licensed: Boolean, unlocked: Boolean): String =
    if (!launched) "open" else if (licensed) "pro" else if (unlocked) "trial" else "locked"

  fun statsQuery(versionCode: Int, state: String, firstToday: Boolean): String =
    "v=$versionCode&s=$state" + (if (firstToday) "&first=1" else "")

  /** Due by the regular cadence, or because the local day has changed. */
  fun dueToday(lastCheckMs: Long, nowMs: Long, zone: ZoneId): Boolean =
    due(lastCheckMs, nowMs) || localDay(lastCheckMs, zone) != localDay(nowMs, zone)

  fun localDay(ms: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

  // A clock that went backwards always counts as due.
  fun due(lastCheckMs: Long, nowMs: Long): Boolean =
    lastCheckMs <= 0L || nowMs < lastCheckMs || nowMs - lastCheckMs >= CHECK_EVERY_MS

  /** [Fetch] over an OkHttp call; a 206 takes its start and total from Content-Range. */
  private class OkFetch(private val call: Call, private val resp: Response) : Fetch {
    private val input: InputStream? = resp.body?.byteStream()
    private val range = resp.header("Content-Range")?.let { RANGE.find(it) }
    override val code: Int = resp.code
    override val rangeStart: Long? = range?.groupValues?.get(1)?.toLongOrNull()
    /**
     * For a 206 the body length is only the remaining slice, so the full size comes from
     * Content-Range; -1 means unknown. Example: "bytes 1000-4999/5000" gives rangeStart 1000 and
     * total 5000.
     */
    override val total: Long =
      if (code == 206) range?.groupValues?.get(2)?.toLongOrNull() ?: -1L
      else resp.body?.contentLength() ?: -1L
    override val etag: String? = resp.header("ETag")
    override val acceptRanges: Boolean =
      code == 206 || resp.header("Accept-Ranges")?.contains("bytes") == true

    @Throws(IOException::class)
    override fun read(buf: ByteArray): Int = input?.read(buf) ?: -1

    override fun cancel() { call.cancel() }

    override fun close() { resp.close() }
  }
}
