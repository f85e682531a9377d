// Stand-in for GameDay's own hosts and Gumroad (part of StandIn): gameday-updates.example (version.json, pricing.json,
// the APK with range reads), updates.example/walls.json, logs.example/api/logs (keeps every upload), the Gumroad
// licence check (refuses every key). Every answer carries the server's Date header. The release and walls come from
// data/site.json; the APK bytes are made at start-up, so their size and SHA-256 are real.
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Collections
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Site(dir: File) {
    /** One log upload as received: the install-id header, the user agent and the un-gzipped report. */
    data class Upload(val installId: String?, val agent: String?, val report: String, val code: String)

    val uploads: MutableList<Upload> = Collections.synchronizedList(ArrayList())
    val licences: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())
    val versionChecks: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val d = Json.parseToJsonElement(File(dir, "site.json").readText()).jsonObject
    private val release = d["release"]!!.jsonObject
    private val apkName = release["apk"]!!.jsonPrimitive.content
    private val apk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            for ((name, text) in listOf("AndroidManifest.xml" to "GameDay ${release["versionName"]!!.jsonPrimitive.content}",
                                        "classes.dex" to "stand-in release, nothing to run")) {
                z.putNextEntry(ZipEntry(name).apply { time = 315_532_800_000L })
                z.write(text.toByteArray())
                z.closeEntry()
            }
        }
    }.toByteArray()
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content

    fun handle(r: Req) {
        when ("${r.host}${r.path}") {
            "gameday-updates.example/version.json" -> {
                versionChecks += r.x.requestURI.rawQuery.orEmpty()
                r.json(release + mapOf("date" to LocalDate.now(ZoneOffset.UTC).toString(), "sizeMb" to Math.round(apk.size / 10485.76) / 100.0,
                    "bytes" to apk.size, "sha256" to sha(apk)))
            }
            "gameday-updates.example/pricing.json" -> r.json(d["pricing"])
            "gameday-updates.example/$apkName" -> r.file(apk, "application/vnd.android.package-archive", "\"${sha(apk).take(16)}\"")
            "updates.example/walls.json" -> r.json(walls())
            "logs.example/api/logs" -> logs(r)
            "api.gumroad.com/v2/licenses/verify" -> licence(r)
            else -> r.send(404, "Not Found")
        }
    }

    private fun logs(r: Req) {
        if (r.method != "POST") return r.send(405, "Method Not Allowed")
        val report = runCatching {
            val text = GZIPInputStream(r.body.inputStream()).readBytes().decodeToString()
            text.takeIf { Json.parseToJsonElement(it) is JsonObject }
        }.getOrNull() ?: return r.json(mapOf("ok" to false, "error" to "expected a gzipped JSON report"), 400)
        val code = String(CharArray(5) { CODE[Random.nextInt(CODE.length)] })
        uploads += Upload(r.header("X-Yagi-Install"), r.header("User-Agent"), report, code)
        r.json(mapOf("ok" to true, "code" to code))
    }

    /** Gumroad's answer for a key it does not know: every key is refused. */
    private fun licence(r: Req) {
        val form = if (r.method == "POST") r.body.decodeToString().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") } else emptyMap()
        licences += form
        // No form field is read before answering, so even a key that Gumroad would accept (it
        // replies success true with the purchase and a uses count) gets this 404 refusal, and a
        // GET with no form is refused the same way.
        r.json(mapOf("success" to false, "message" to "That license does not exist for the provided product."), 404)
    }

    /** This week's walls, dated from today's Monday. */
    private fun walls(): Map<String, Any?> {
        val monday = LocalDate.now(ZoneOffset.UTC).with(DayOfWeek.MONDAY)
        return mapOf("updated" to Instant.now().toString(), "events" to d["walls"]!!.jsonArray.map { it.jsonObject }.map { w ->
            val start = monday.plusDays(w.str("day")!!.toLong())
            mapOf("id" to w.str("id"), "wall" to w.str("wall"), "name" to w.str("name"), "tier" to w.str("tier"), "venue" to w.str("venue"),
                "start" to start.toString(), "end" to start.plusDays(w.str("days")!!.toLong() - 1).toString(),
                "firstBall" to w.str("first")?.let { start.atTime(LocalTime.parse(it)).atZone(ZoneId.of(w.str("tz"))).toInstant().toString() },
                "tz" to w.str("tz"), "tentative" to (w["tentative"]?.jsonPrimitive?.booleanOrNull == true),
                "timeTentative" to (w["timeTentative"]?.jsonPrimitive?.booleanOrNull == true))
        })
    }

    private companion object {
        const val CODE = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    }
}
