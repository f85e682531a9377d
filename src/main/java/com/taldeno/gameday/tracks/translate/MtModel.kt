package com.taldeno.gameday.tracks.translate

import kotlinx.serialization.Serializable

@Serializable
data class MtModel(
    val from: String,
    val to: String,
    val version: String,
    val files: List<ModelFile>,
) {
    /**
     * Returns the first file of that type; a duplicate type later in the list is never seen.
     */
    fun file(type: String): ModelFile? = files.firstOrNull { it.type == type }

    /**
     * A single shared "vocab" wins; only without it are the separate source and target vocabs
     * used, in that order, skipping any that are absent.
     */
    val vocabs: List<ModelFile>
        get() = file("vocab")?.let { listOf(it) }
            ?: listOfNotNull(file("srcvocab"), file("trgvocab"))

    /**
     * Total download size, used both for the shown size and the free-space check.
     */
    val bytes: Long
        get() = files.sumOf { it.size }

    /** Complete when there is a model plus one vocab, or both half-vocabs. */
    val complete: Boolean
        get() = file("model") != null &&
            vocabs.isNotEmpty() &&
            (file("vocab") != null || vocabs.size == 2)

    /** The .bin is named for its precision; the engine has to be told to match. */
    val gemmPrecision: String
        get() = if (file("model")?.name?.contains("alphas") == false) "int8shiftAll" else "int8shiftAlphaAll"

    /**
     * Compares the (name, sha256) pairs of both file sets, so a newer record
     * with unchanged files does not count as an update.
     */
    fun sameFilesAs(other: MtModel?): Boolean {
        // Nothing installed never matches, so a missing model is never treated as current.
        if (other == null) return false
        // Sets ignore order and duplicates, so a reordered list with the same files still matches;
        // sizes and types are not compared.
        val mine = files.map { it.name to it.sha256 }.toSet()
        val theirs = other.files.map { it.name to it.sha256 }.toSet()
        return mine == theirs
    }

    companion object {
        /** Mozilla's Remote Settings attachment CDN. */
        const val MOZILLA_CDN = "https://firefox-settings-attachments.cdn.mozilla.net/"

        /** Every file type a model may contain. */
        val TYPES = listOf("model", "lex", "vocab", "srcvocab", "trgvocab")

        /** The English-to-Thai model, pinned by name, size and checksum. */
        val EN_TH = MtModel(
            from = "en",
            to = "th",
            version = "2.0",
            files = listOf(
                ModelFile(
                    name = "model.enth.intgemm.alphas.bin",
                    type = "model",
                    size = 31_561_787,
                    sha256 = "80e326097655fca75f841130da3338a849aa245374e1616448bcf37b9523a05a",
                    "main-workspace/translations-models/20260522192810--" +
                        "5cccab3e-c1fb-4de9-b2a1-607dc2280cb2" +
                        "--f3cb18dc-47f6-4ad8-bede-9319e0e6c88c.bin",
                ),
                ModelFile(
                    name = "lex.50.50.enth.s2t.bin",
                    type = "lex",
                    size = 3_016_612,
                    sha256 = "6961ce07f38e6c113a70855706aa7cad4cc828f986d1751c33f14699f885a2e8",
                    "main-workspace/translations-models/20260522192813--" +
                        "1deee5a6-eaef-4499-9443-20093491c48e" +
                        "--6300f5fe-62db-4288-8c14-7f1cee1b6a97.bin",
                ),
                ModelFile(
                    name = "vocab.enth.spm",
                    type = "vocab",
                    size = 993_517,
                    sha256 = "5deff7093d558768f8c22406449202e27595f023cc383a2b66beed240ed46443",
                    "main-workspace/translations-models/20260522192803--" +
                        "a787bf34-c470-405e-a69c-83fa1f38afe4" +
                        "--bf006223-e68d-4785-b86a-040edbb6a6a4.spm",
                ),
            ),
        )
    }
}
