package com.taldeno.gameday.diag

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.GZIPOutputStream
import kotlin.math.abs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the logs-and-diagnostics upload as one JSON object.
 *
 * The report carries device and app info, the latest crashes, the recorded process exits and the
 * latest log lines. It is gzipped for transport by [gzip]; [json] stays human-readable.
 *  - [secrets] are scrubbed from every text block: crash texts, exit descriptions and traces, and log lines.
 *  - crashes to the latest [CRASHES] entries, each trimmed to 48000 characters after scrubbing.
 *  - the log to the latest [LINES] lines.
 */
object LogReport {
    const val CRASHES = 3
    const val LINES = 300

    fun json(kind: String, at: Instant, device: DeviceInfo, app: AppInfo,
             crashes: List<CrashEntry>, log: List<String>, secrets: Secrets,
             exits: List<ExitEntry> = emptyList()): JsonObject =
        buildJsonObject {
            // v is the version of the report layout.
            put("v", 1)
            put("kind", kind)
            put("createdAt", at.toString())
            putJsonObject("device") {
                put("manufacturer", device.manufacturer)
                put("model", device.model)
                put("android", device.android)
                put("sdk", device.sdk)
                put("fireOs", device.fireOs)
                put("freeMb", device.freeMb)
            }
            putJsonObject("app") {
                put("version", app.version)
                put("build", app.build)
                put("namingProfile", app.namingProfile)
                putJsonArray("leaguesOn") { app.leaguesOn.forEach { add(it) } }
                put("pro", app.pro)
                put("timeshift", if (app.timeshiftOn) "on" else "off")
                put("lastRateKbps", app.lastRateKbps)
                put("profiles", app.profiles)
                put("profile", app.profileIndex)
            }
            putJsonArray("crashes") {
                // takeLast keeps the latest CRASHES entries, or all of them when there are fewer.
                for (c in crashes.takeLast(CRASHES)) addJsonObject {
                    put("name", c.name)
                    // Scrubbing runs on the full text before the cut to 48000 characters, so a
                    // secret that spans the cut point is still matched.
                    put("text", LogScrub.scrub(c.text, secrets).take(48000))
                }
            }
            putJsonArray("exits") {
                for (e in exits) addJsonObject {
                    put("at", e.at.toString())
                    put("reason", e.reason)
                    put("status", e.status)
                    put("importance", e.importance)
                    put("pssKb", e.pssKb)
                    put("rssKb", e.rssKb)
                    // A null description or trace leaves its key out instead of writing a JSON
                    // null.
                    e.description?.let { put("description", LogScrub.scrub(it, secrets)) }
                    e.trace?.let { put("trace", LogScrub.scrub(it, secrets)) }
                }
            }
            putJsonArray("log") {
                // Lines are cut to the latest LINES before scrubbing, so only lines that reach the
                // report are scrubbed.
                for (line in LogScrub.scrub(log.takeLast(LINES), secrets)) add(line)
            }
        }

    /**
     * Closing the GZIP stream through use writes the gzip trailer, so out is read only after that;
     * reading earlier would give a truncated stream. Kotlin's toByteArray encodes as UTF-8.
     */
    fun gzip(json: JsonObject): ByteArray = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(json.toString().toByteArray()) }
    }.toByteArray()
}

/**
 * Z prints the zone offset as, for example, +0100. Locale.US keeps the output the same on every
 * device locale.
 */
private val START_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm Z", Locale.US)

/**
 * One-line summary of the Pro state: "not launched", "licensed ...", or the trial state,
 * the trial start and the clock offset joined by middle dots.
 */
fun proState(launched: Boolean, licensed: Boolean, licensee: String?, trialDaysLeft: Int,
             trialStartedAt: Long? = null, trialVerified: Boolean = false, clockOffsetMs: Long? = null,
             zone: ZoneId = ZoneId.systemDefault()): String {
    if (!launched) return "not launched"
    // trim drops the trailing space when licensee is null or empty, giving just "licensed".
    if (licensed) return "licensed ${licensee ?: ""}".trim()
    // A zero or negative day count reports "off".
    val trial = if (trialDaysLeft > 0) "trial $trialDaysLeft days left" else "off"
    val started = trialStartedAt?.let {
        "started " + START_FORMAT.format(Instant.ofEpochMilli(it).atZone(zone)) +
            (if (!trialVerified) " unverified" else "")
    } ?: "not started"
    val clock = clockOffsetMs?.let { "clock " + offsetText(it) } ?: "clock unchecked"
    return "$trial \u00b7 $started \u00b7 $clock"
}

/** Signed offset in the coarsest unit that keeps it readable: seconds, minutes, hours or days. */
fun offsetText(ms: Long): String {
    val sign = if (ms < 0L) "-" else "+"
    val seconds = abs(ms) / 1000
    // Each unit holds until two of the next unit. Division truncates, so 90000 gives "+90s",
    // 150000 gives "+2m" and -7200000 gives "-2h".
    return sign + when {
        seconds < 120L -> "${seconds}s"
        seconds < 7200L -> "${seconds / 60}m"
        seconds < 172800L -> "${seconds / 3600}h"
        else -> "${seconds / 86400}d"
    }
}
