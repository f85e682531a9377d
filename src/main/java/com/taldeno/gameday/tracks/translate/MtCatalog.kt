package com.taldeno.gameday.tracks.translate

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The server's machine-readable catalog of what exists at [base].
 */
data class MtCatalog(
    val base: String,
    val languages: List<MtLanguage>,
    /** When the catalog was last updated, as given; never parsed. */
    val updated: String? = null,
) {
    /**
     * Matches by exact code; a null code finds nothing, since every parsed language has a code.
     */
    fun language(code: String?): MtLanguage? = languages.firstOrNull { it.code == code }

    companion object {
        /** Download base for a catalog that names none. */
        const val MODELS_BASE = "https://models.vendor.example/"

        // Strict on purpose: these strings name files and paths, so a
        // hostile catalog cannot step out of the directory.
        private val CODE = Regex("[a-z]{2,3}(-[A-Za-z]{2,4})?")
        private val FILE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,120}")
        private val PATH = Regex("[A-Za-z0-9._~-]+(/[A-Za-z0-9._~-]+)*")
        private val SHA = Regex("[0-9a-f]{64}")

        // Largest single file a catalog may list.
        private const val MAX_FILE = 400_000_000L

        /** Null for anything that is not a valid, non-empty catalog. */
        fun parse(text: String?): MtCatalog? {
            // The catalog is raw text, so a root that is not an object
            // means "no catalog", not a crash.
            val root = runCatching {
                // A null text returns null from parse directly, before any JSON is read.
                Json.parseToJsonElement(
                    text ?: return null,
                ).jsonObject
            }.getOrNull() ?: return null
            // Yields null for a missing key, a JSON null, or a key holding an object or array.
            fun str(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.contentOrNull

            val base = str(root, "base")?.trim()
                ?.let { if (it.endsWith("/")) it else "$it/" }
                // A catalog without a base falls back to MODELS_BASE.
                ?: MODELS_BASE
            // Only https bases are accepted.
            if (!base.startsWith("https://") || base.length < 12) return null

            // A missing or non-array "languages" rejects the whole catalog rather than giving an
            // empty one.
            val rows = runCatching { root["languages"]!!.jsonArray }.getOrNull() ?: return null

            val seen = HashSet<String>()
            // Any malformed entry, including a thrown cast inside runCatching, drops only that
            // language.
            val languages = rows.mapNotNull { el ->
                runCatching {
                    val o = el.jsonObject
                    val code = str(o, "code")?.takeIf(CODE::matches) ?: return@mapNotNull null
                    // Only en→XX is supported.
                    val from = str(o, "from") ?: "en"
                    if (from != "en") return@mapNotNull null

                    val version = str(o, "version")
                        ?.takeIf(String::isNotBlank) ?: return@mapNotNull null

                    // An empty files array passes here and is left for the completeness check to
                    // judge.
                    val files = o["files"]?.jsonArray ?: return@mapNotNull null
                    val parsed = files.map { e ->
                        val f = e.jsonObject
                        val name = str(f, "name")
                            ?.takeIf(FILE_NAME::matches)
                            ?.takeIf {
                                // Reserved names are refused.
                                !it.endsWith(".part") && !it.endsWith(".sha256") &&
                                    it != "installed.json"
                            }
                            ?: return@mapNotNull null
                        val type = str(f, "type")
                            ?.takeIf { it in MtModel.TYPES } ?: return@mapNotNull null
                        // Every file needs a size within limits.
                        val size = f["size"]?.jsonPrimitive?.longOrNull
                            ?.takeIf { it in 1..MAX_FILE } ?: return@mapNotNull null
                        val sha = str(f, "sha256")?.takeIf(SHA::matches) ?: return@mapNotNull null
                        val path = str(f, "path")
                            ?.takeIf { PATH.matches(it) } ?: return@mapNotNull null
                        // No "." or ".." segment may step out of the base.
                        if (path.split('/').any { it == "." || it == ".." }) return@mapNotNull null
                        ModelFile(name, type, size, sha, path, str(f, "source"))
                    }
                    // Two files with the same name would overwrite each other on disk, so the
                    // entry is dropped.
                    if (parsed.map { it.name }.toSet().size != parsed.size) return@mapNotNull null
                    // At most one file per type; a second file of the same type drops the
                    // language.
                    if (parsed.map { it.type }.toSet().size != parsed.size) return@mapNotNull null
                    val model = MtModel(from, code, version, parsed)
                    if (!model.complete) return@mapNotNull null
                    // A listed total must match the model's size.
                    o["size"]?.jsonPrimitive?.longOrNull?.let { if (it != model.bytes) return@mapNotNull null }

                    MtLanguage(
                        code = code,
                        name = str(o, "name")?.takeIf(String::isNotBlank) ?: return@mapNotNull null,
                        native = str(o, "native")?.takeIf(String::isNotBlank)
                            ?: str(o, "name")?.takeIf(String::isNotBlank) ?: return@mapNotNull null,
                        rtl = o["rtl"]?.jsonPrimitive?.booleanOrNull == true,
                        model = model,
                    )
                }.getOrNull()
            }.filter { seen.add(it.code) } // the first entry for a code wins

            // A catalog whose languages all fail validation counts as no catalog.
            if (languages.isEmpty()) return null
            return MtCatalog(base, languages, str(root, "updated"))
        }
    }
}
