package com.taldeno.gameday.data

/**
 * Версии тайтла для экрана выбора: доступные языки, качества и варианты.
 */
class VersionMenu(
    val title: VodTitle,
    val current: SlotKey,
    prefs: VersionPrefs = VersionPrefs(),
) {
    /**
     * Languages matching the primary preference come first, then the secondary, then the rest;
     * subtitle variants never get the boost, and ties sort by label.
     */
    val languages = title.slots.map { it.key.lang }
        .distinct()
        .sortedWith(compareBy<Lang>({
            when {
                it.base == Lang(prefs.language).base && !it.subs -> 0   // любимый
                prefs.second != null && it.base == Lang(prefs.second).base && !it.subs -> 1
                else -> 2
            }
        }, { it.label }))
    /**
     * Highest quality first, assuming Quality declares its entries in ascending order.
     */
    val qualities = title.slots.map { it.key.quality }.distinct().sortedDescending()

    /**
     * Варианты, только когда их реально несколько; иначе список пуст.
     *
     * null всегда первым, остальные по имени.
     */
    val variants = title.slots.map { it.key.variant }.distinct()
        .sortedWith(compareBy<String?> { it != null }.thenBy { it.orEmpty() })
        .takeIf { it.size > 1 }.orEmpty()

    /**
     * First slot whose key equals exactly; a null variant only matches slots whose variant is
     * null.
     */
    fun slot(lang: Lang, quality: Quality, variant: String?) =
        title.slots.firstOrNull { it.key == SlotKey(lang, quality, variant) }

    fun enabled(lang: Lang, quality: Quality, variant: String?) = slot(lang, quality, variant) != null

    /** Есть ли у языка слот с этим вариантом. */
    fun variantEnabled(lang: Lang, variant: String?) =
        title.slots.any { it.key.lang == lang && it.key.variant == variant }

    /** Вариант, с которым язык реально доступен: текущий, если есть, иначе null, если он есть, иначе первый из имеющихся. */
    fun variantFor(lang: Lang, variant: String?): String? {
        // Keeps slot order, so the fallback is the variant of the first slot for this language.
        val have = title.slots.filter { it.key.lang == lang }.map { it.key.variant }
        return when {
            // A requested variant absent for this language falls back to null, then to the first
            // present one.
            variant in have -> variant
            null in have -> null
            else -> have.firstOrNull()
        }
    }

    /** Точный слот, а если его нет — слот того же языка и варианта с ближайшим качеством. */
    fun choose(lang: Lang, quality: Quality, variant: String?): VodCopy? =
        slot(lang, quality, variant)?.primary
            ?: title.slots
                .filter { it.key.lang == lang && it.key.variant == variant }
                .minByOrNull { kotlin.math.abs(it.key.quality.ordinal - quality.ordinal) }
                ?.primary

    /**
     * All copies of every slot, in slot order; duplicates across slots are kept.
     */
    val copies: List<VodCopy> get() = title.slots.flatMap { it.copies }

    companion object {
        fun variantLabel(v: String?): String = v ?: "Standard"
    }
}
