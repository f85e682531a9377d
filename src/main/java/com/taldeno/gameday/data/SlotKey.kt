package com.taldeno.gameday.data

/**
 * What the user picks: a language, a quality and an optional [variant].
 */
data class SlotKey(val lang: Lang, val quality: Quality, val variant: String?) {
    val label: String get() = listOfNotNull(lang.label, quality.label, variant).joinToString(" · ")

    /** Serialised form, read back by [parse]. */
    val key: String get() = "${lang.key}|${quality.name}|${variant.orEmpty()}"

    companion object {
        fun parse(key: String): SlotKey? {
            val parts = key.split('|')
            // Anything but exactly three fields returns null rather than guessing.
            if (parts.size != 3) return null
            val quality = Quality.entries.firstOrNull { it.name == parts[1] } ?: return null
            // An empty variant part reads back as null, matching how key writes a null variant; a
            // variant containing '|' yields more than three parts and fails.
            return SlotKey(Lang.of(parts[0]), quality, parts[2].ifEmpty { null })
        }
    }
}
