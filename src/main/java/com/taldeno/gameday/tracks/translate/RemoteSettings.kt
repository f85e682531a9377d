package com.taldeno.gameday.tracks.translate

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses Remote Settings translation-model records. A model is built from the records of one
 * `fromLang` → `toLang` pair and one `version`, keeping one file per [MtModel.TYPES] entry, and is
 * returned only when complete. [newest] only considers records whose `filter_expression` is empty
 * or `env.appinfo.OS == 'Android'`.
 */
object RemoteSettings {

    /** The complete model for [from] → [to] at [version] among [json]'s records, or null. */
    fun model(json: String, from: String, to: String, version: String): MtModel? =
        model(records(json), from, to, version)

    /** The newest version's model for [from] → [to], or null if none is complete. */
    fun newest(json: String, from: String, to: String): MtModel? {
        // Records failing the Android filter are dropped here, so they never contribute a version
        // or a file below.
        val pair = records(json).filter {
            str(it, "fromLang") == from && str(it, "toLang") == to &&
                forAndroidRelease(str(it, "filter_expression"))
        }
        // Versions are deduplicated and non-numeric ones skipped; newest first, the first version
        // that yields a complete model wins, so an incomplete newest release falls back to an
        // older one.
        return pair.mapNotNull { str(it, "version") }.distinct()
            .mapNotNull { v -> versionKey(v)?.let { v to it } }
            .sortedWith { a, b -> compareVersions(b.second, a.second) }
            .firstNotNullOfOrNull { (v, _) -> model(pair, from, to, v) }
    }

    /** Dot-separated numeric version → comparable key ("2.3.0" → [2,3,0]); null if not numeric. */
    fun versionKey(v: String): List<Int>? =
        if (v.matches(Regex("""\d+(\.\d+)*"""))) v.split('.').map { it.toInt() } else null

    /**
     * Missing trailing parts count as zero, so "2.3" and "2.3.0" compare equal and "2.10" beats
     * "2.9".
     */
    private fun compareVersions(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            val c = (a.getOrElse(i) { 0 }).compareTo(b.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Android-only: no / blank filter, or exactly `env.appinfo.OS == 'Android'`. */
    fun forAndroidRelease(expr: String?): Boolean =
        expr == null || expr.isBlank() || expr.trim() == "env.appinfo.OS == 'Android'"

    /**
     * A missing "data" key gives no records; malformed JSON or a non-array "data" throws instead.
     */
    private fun records(json: String): List<JsonObject> =
        Json.parseToJsonElement(json).jsonObject["data"]?.jsonArray?.map { it.jsonObject } ?: emptyList()

    private fun model(records: List<JsonObject>, from: String, to: String, version: String): MtModel? {
        val files = records
            .filter { str(it, "fromLang") == from && str(it, "toLang") == to && str(it, "version") == version }
            .mapNotNull { rec ->
                val att = rec["attachment"]?.jsonObject ?: return@mapNotNull null
                // Any record lacking location, name, a known fileType, a numeric size or a hash is
                // skipped rather than failing the whole model.
                val location = str(att, "location") ?: return@mapNotNull null
                ModelFile(
                    name = str(rec, "name") ?: return@mapNotNull null,
                    type = str(rec, "fileType")?.takeIf { it in MtModel.TYPES } ?: return@mapNotNull null,
                    size = att["size"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null,
                    sha256 = (str(att, "hash") ?: return@mapNotNull null).lowercase(),
                    path = location,
                )
            }
        // One file per type, in MtModel.TYPES order; the model counts only when complete.
        return MtModel(from, to, version, MtModel.TYPES.mapNotNull { t -> files.firstOrNull { it.type == t } })
            .takeIf { it.complete }
    }

    /**
     * Returns the primitive's text content; a non-primitive value under the key throws.
     */
    private fun str(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.content
}
