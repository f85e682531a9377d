package com.taldeno.gameday.data

/**
 * Каталог для браузера: разобранные тайтлы плюс готовые ряды.
 */
class VodCatalog(
    val kind: VodKind,
    val titles: List<VodTitle>,
    /** Исходные списки элементов по id категории. */
    val inputs: List<Pair<String, List<VodItem>>>,
    year: Int,
) {
    /** Время сборки каталога, мс. */
    var buildMs: Long = 0; private set

    /**
     * Capacity is twice the copy count to limit rehashing. putIfAbsent means an item id shared by
     * several titles maps to the first title seen.
     */
    private val byId = HashMap<Long, VodTitle>(titles.sumOf { it.copies.size } * 2).apply {
        for (t in titles) {
            for (c in t.copies) putIfAbsent(c.item.id, t)
        }
    }
    /**
     * Items with no known title are dropped; distinct keeps one entry when several copies of a
     * title are in one category.
     */
    private val byCategory: Map<String, List<VodTitle>> =
        inputs.associate { (id, items) -> id to items.mapNotNull { byId[it.id] }.distinct() }

    // готовые ряды
    val newest = VodRows.newest(titles)
    val topRated = VodRows.topRated(titles, kind, year)
    val genres = if (kind == VodKind.SERIES) VodRows.genres(titles) else emptyList()
    /**
     * Prefers a recent title with art and rating at least 6.5; a missing rating counts as 0.
     * Movies do not need a backdrop. It falls back to the newest title, then to any title, and is
     * null only when there are no titles.
     */
    val featured: VodTitle? = newest.firstOrNull {
        (it.backdrop != null || kind == VodKind.MOVIE) && it.poster != null && (it.rating ?: 0.0) >= 6.5
    }
        ?: newest.firstOrNull() ?: titles.firstOrNull()

    /** Какой тайтл соответствует [item]; null, если тип не совпадает или тайтл не найден. */
    fun titleOf(item: VodItem): VodTitle? = if (item.kind != kind) null else byId[item.id]

    /** Тайтлы категории по id. */
    fun inCategory(categoryId: String): List<VodTitle>? = byCategory[categoryId]

    companion object {
        /**
         * Разобрать списки в тайтлы и собрать каталог, замерив время сборки.
         */
        fun build(
            kind: VodKind,
            lists: List<Pair<VodCategory, List<VodItem>>>,
            english: (String) -> Boolean,
            year: Int,
            cache: VodVersions.CopyCache? = null,
        ): VodCatalog {
            // buildMs covers both parsing and row building, since both happen before the also
            // block.
            val t0 = System.nanoTime()
            val titles = VodVersions.titles(kind, lists, english, cache)
            return VodCatalog(kind, titles, lists.map { (c, v) -> c.id to v }, year)
                .also { it.buildMs = (System.nanoTime() - t0) / 1_000_000 }
        }
    }
}
