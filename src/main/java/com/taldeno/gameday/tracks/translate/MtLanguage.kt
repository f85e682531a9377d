package com.taldeno.gameday.tracks.translate

/**
 * One language offered by the on-device MT layer, together with the [model] that translates into it.
 *
 * [base] is the lower-cased primary subtag of [code]; [code] may carry a variant (`zh-Hant`).
 */
data class MtLanguage(val code: String, val name: String, val native: String, val rtl: Boolean, val model: MtModel) {
    val base: String get() = baseOf(code)

    /** English name followed by the native name, unless the native one is blank or the same. */
    val label: String get() = if (native.isBlank() || native.equals(name, true)) name else "$name · $native"
    /**
     * Same rule as label, but with the native name first, as in "Español · Spanish".
     */
    val nativeFirst: String get() = if (native.isBlank() || native.equals(name, true)) name else "$native · $name"

    /** [label] marked as a translated track. */
    val sheetLabel: String get() = "$label (translated)"

    /** On-device model folder: the model's source code and [code], concatenated and lower-cased (e.g. "enes"). */
    val dir: String get() = dirOf(model.from, code)

    companion object {
        // Keeps only the text before the first hyphen, so "zh-Hant" gives "zh". A code with no
        // hyphen is returned whole, lower-cased.
        fun baseOf(code: String): String = code.substringBefore('-').lowercase()

        /**
         * The track language codes a selection can be satisfied by: Norwegian Bokmål is also
         * found under `no`, and Tagalog also under `fil`.
         */
        fun trackCodes(code: String): Set<String> {
            val base = baseOf(code)
            // The result always contains the base itself, so a plain match on the base still
            // counts.
            return when (base) {
                "nb" -> setOf(base, "no")
                "tl" -> setOf(base, "fil")
                else -> setOf(base)
            }
        }

        /** Folder name for a [from]→[to] pair ("enha" for en→ha): both codes joined in that order,
         *  lower-cased, keeping only the letters a to z. */
        fun dirOf(from: String, to: String): String = buildString {
            // Hyphens and other characters are dropped, so en→zh-Hant gives "enzhhant".
            for (c in (from + to).lowercase()) if (c in 'a'..'z') append(c)
        }
    }
}
