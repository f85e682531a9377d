package com.taldeno.gameday.lineup

import com.taldeno.gameday.Country
import com.taldeno.gameday.LiveTvState
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Xmltv
import com.taldeno.gameday.naming.Countries
import java.util.Collections
import java.util.WeakHashMap

/**
 * The group rail: navigation rows built from the lineup, derived counts and what the
 * user picked (favourites, recents).
 */
object Rail {
    /** Genres offered per country; each appears only when non-empty. */
    val GENRES = listOf(
        Genre.NEWS,
        Genre.SPORTS,
        Genre.MOVIES,
        Genre.ENTERTAINMENT,
        Genre.KIDS,
        Genre.DOCS,
        Genre.MUSIC,
    )

    /** Affiliate order for the locals block; anything unlisted sorts to the end. */
    private val NETWORK_ORDER = listOf("ABC", "CBS", "NBC", "FOX", "CW", "PBS", "MNT", "IND", "TELEMUNDO", "UNIVISION", "UNIMAS")

    fun networkOrder(affiliate: String?): Int {
        val i = NETWORK_ORDER.indexOf(affiliate)
        // An unlisted or null affiliate returns the list size, so it sorts after every listed
        // network. Ties among those are broken by the affiliate string.
        return if (i < 0) NETWORK_ORDER.size else i
    }

    /** Display names cached per channel. */
    private val names = Collections.synchronizedMap(WeakHashMap<TvChannel, String>())

    /** Channels with a guide first, then those with more variants, then by name and key. */
    private val prominence = compareBy<TvChannel> { if (it.guideId != null) 0 else 1 }
        .thenByDescending { it.variants.size }
        .thenBy { it.name.lowercase() }
        .thenBy { it.key }

    /** Builds the rail rows. */
    fun build(
        lineup: Lineup?,
        state: LiveTvState,
        byId: (Long) -> LiveChannel? = { null },
        groupTags: (String) -> String = { "" },
        onNow: OnNowItem? = null,
        otherOpen: Boolean = false,
        groupChannels: (String) -> List<LiveChannel> = { emptyList() },
    ): List<RailRow> = buildList {
        add(RailRow.Item(TvSource.Search, "Search", count = null))
        onNow?.let { add(RailRow.Item(TvSource.OnNow, "On now", count = it.count)) }
        add(RailRow.Item(TvSource.Favorites, "Favourites", count = resolve(state.favorites, lineup, byId).size))
        add(RailRow.Item(TvSource.Recent, "Recent", count = null))
        if (lineup == null) {
            add(RailRow.Note("sorting", "Sorting channels…"))
            return@buildList
        }

        // This is computed once, before the loop, because only the US block uses it and the market
        // does not change per country.
        val otherCities = elsewhere(lineup, state.market)
        state.chosen.forEach { country ->
            val channels = allOf(lineup, country)
            val market = state.market
            // Locals need a non-empty market and something to show: either a local station or a US
            // national feed.
            val hasLocals = country == "US" &&
                !market.isNullOrEmpty() &&
                (lineup.locals.isNotEmpty() || lineup.nationalFeeds.any { it.country == country })
            val hasOtherCities = country == "US" && otherCities.isNotEmpty()
            // A country is skipped only when it has no channels, no locals and no other cities. An
            // empty country can still get a header when locals exist.
            if (channels.isEmpty() && !hasLocals && !hasOtherCities) return@forEach
            // The "*" pseudo-country gets no header.
            if (country != "*") {
                add(RailRow.Header("h:$country", Countries.name(country)))
            }
            if (hasLocals) {
                // hasLocals already requires a non-empty market, so the non-null assertion holds
                // here.
                val name = lineup.market(market!!)?.name
                add(RailRow.Item(
                    TvSource.Locals(country),
                    if (name != null) "Locals · $name" else "Locals",
                    count = locals(lineup, country, market).size,
                ))
            }
            if (hasOtherCities) add(RailRow.Item(TvSource.OtherCities, "Other cities", count = otherCities.size))
            add(RailRow.Item(TvSource.Row(country, null), "All channels A–Z", count = channels.size))
            GENRES.forEach { g ->
                val count = channels.count { genreOf(it) == g }
                if (count > 0) add(
                    RailRow.Item(TvSource.Row(country, g), g.label, count = count)
                )
            }
        }

        // Countries not chosen, expandable in place.
        val counts = otherCountries(state, groupChannels)
        if (counts.isNotEmpty()) {
            add(RailRow.Item(TvSource.OtherCountries, "Other countries", count = counts.size, fold = otherOpen))
            // Country rows appear only when expanded, but the "Other countries" count is always
            // the number of countries, not channels.
            if (otherOpen) counts.forEach { (country, n) ->
                add(RailRow.Item(TvSource.OtherCountry(country.code), country.name, nested = true, count = n))
            }
        }

        // In fallback mode MORE stays empty. Groups hidden by the user are left out.
        val more = if (state.fallback) emptyList()
            else lineup.more.filter { it.categoryId !in state.hiddenGroups }
        // These are taken from the already filtered groups, so hidden categories and fallback mode
        // leave "Other" empty too.
        val other = more.filter { it.section == TvSection.MORE_OTHER }
        val groups = state.providerGroups.filter { it.id !in state.hiddenGroups }
        // Without any MORE content the "MORE" header is not added, but the Hidden item may still
        // be appended.
        if (more.isEmpty() && groups.isEmpty()) {
            withHidden(this, state, lineup, byId)
            return@buildList
        }

        add(RailRow.Header("h:more", "MORE"))
        // Tag groups with their country only when more than one country is chosen.
        val tagCountry = state.chosen.size > 1
        fun tag(group: MoreGroup) = RailRow.Item(
            TvSource.More(group.categoryId), DisplayName.pretty(group.title),
            count = group.channels.size,
            tags = listOfNotNull(
                group.country.takeIf { tagCountry },
                groupTags(group.categoryId).ifBlank { null },
            ).joinToString(" "),
            hideGroup = group.categoryId,
        )
        val services = more.filter { it.section == TvSection.MORE_SERVICE }
        if (services.isNotEmpty()) {
            add(RailRow.Header("h:more:services", "Streaming services", minor = true))
            services.forEach { add(tag(it)) }
        }
        val loops = more.filter { it.section == TvSection.MORE_LOOP }
        if (loops.isNotEmpty()) {
            add(RailRow.Header("h:more:loops", "24/7 channels", minor = true))
            loops.forEach { add(tag(it)) }
        }
        if (other.isNotEmpty()) {
            add(RailRow.Header("h:more:rest", "Everything else", minor = true))
            // All other groups collapse into one item whose count is the sum of their channel
            // counts.
            add(RailRow.Item(TvSource.Other, "Other", count = other.sumOf { it.channels.size }))
        }
        if (groups.isNotEmpty()) {
            add(RailRow.Header("h:more:provider", "Your provider's groups", minor = true))
            groups.forEach { g ->
                add(RailRow.Item(
                    TvSource.Group(g.id), DisplayName.pretty(clean(g.title)).ifBlank { "Untitled group" },
                    count = g.count, tags = g.tags, hideGroup = g.id,
                ))
            }
        }
        withHidden(this, state, lineup, byId)
    }

    // Appends the Hidden channels item when any hidden channel still resolves.
    private fun withHidden(
        rows: MutableList<RailRow>, state: LiveTvState, lineup: Lineup?, byId: (Long) -> LiveChannel?,
    ) {
        // An empty set skips resolving. Otherwise only hidden ids that still resolve through the
        // lineup or byId are counted.
        val hidden = if (state.hiddenChannels.isEmpty()) 0
            else resolve(state.hiddenChannels.toList(), lineup, byId).size
        if (hidden > 0) {
            rows += RailRow.Item(TvSource.Hidden, "Hidden channels", count = hidden)
        }
    }

    fun indexOf(rail: List<RailRow>, key: String): Int = rail.indexOfFirst { it.key == key }

    /**
     * The countries not chosen, each with its count of channels outside hidden groups,
     * biggest first. Empty in fallback mode.
     */
    fun otherCountries(
        state: LiveTvState,
        groupChannels: (String) -> List<LiveChannel>,
    ): List<Pair<Country, Int>> {
        if (state.fallback) return emptyList()
        // Membership is checked against a set, so each country costs a hash lookup rather than a
        // scan of the chosen list.
        val enabled = state.chosen.toSet()
        return state.countries
            .filter { it.code !in enabled }
            .map { country ->
                // Channels in hidden groups don't count.
                val groups = state.countryGroups[country.code].orEmpty()
                val hidden = groups.filter { it in state.hiddenGroups }.sumOf { groupChannels(it).size }
                // The count is the country's own channel total minus the channels in its hidden
                // groups. For example, 120 channels with a hidden group of 20 gives 100, and a
                // country that falls to 0 or below is dropped.
                country to (country.channels - hidden)
            }
            .filter { (_, count) -> count > 0 }
            .sortedByDescending { (_, count) -> count }
    }

    /** Category ids grouped by their country; categories without a country are dropped. */
    fun countryGroups(
        categories: Collection<String>,
        countryOf: Map<String, String>,
    ): Map<String, List<String>> =
        categories.filter { countryOf[it].orEmpty().isNotEmpty() }
            .groupBy { countryOf.getValue(it) }

    /** The source opened when nothing was remembered. Never `null`. */
    fun defaultSource(rail: List<RailRow>): TvSource {
        val items = rail.filterIsInstance<RailRow.Item>()
        // On now opens only when it has something on it.
        if (items.any { it.source == TvSource.OnNow && (it.count ?: 0) > 0 }) return TvSource.OnNow
        items.firstOrNull { it.source is TvSource.Locals }?.let { return it.source }
        items.firstOrNull { it.source is TvSource.Row }?.let { return it.source }
        return TvSource.Favorites
    }

    /**
     * What to open when the rail has just been (re)built.
     *
     * Preference order: (1) the exact source when it is still on the rail, (2) the first
     * item at or after its old position, else the last item, (3) the default pick.
     */
    fun resolve(rail: List<RailRow>, picked: TvSource?, pickedIndex: Int): TvSource {
        if (picked == null) return defaultSource(rail)
        // An exact key match wins even if the row moved; a rebuild that reorders the rail keeps
        // the user's pick.
        if (indexOf(rail, picked.key) >= 0) return picked
        // (2) the first item at or past [pickedIndex], else the last item.
        return rail.withIndex()
            .firstOrNull { (i, row) -> row is RailRow.Item && i >= pickedIndex }?.value
            ?.let { (it as RailRow.Item).source }
            ?: rail.lastOrNull { it is RailRow.Item }?.let { (it as RailRow.Item).source }
            ?: defaultSource(rail) // (3)
    }

    fun list(
        source: TvSource,
        lineup: Lineup?,
        state: LiveTvState,
        groupChannels: (String) -> List<LiveChannel> = { emptyList() },
        byId: (Long) -> LiveChannel?,
    ): List<ListRow> {
        // Duplicate keys are dropped before hidden filtering, keeping the first row for each key,
        // so a channel reached by two routes shows once.
        val rows = rows(source, lineup, state, byId, groupChannels).distinctBy { it.key }
        // Hidden and Favorites show hidden channels too; every other list drops them.
        if (source == TvSource.Hidden || source == TvSource.Favorites) return rows
        // Favourites keep hidden channels so the favourite count on the rail matches its list.
        return HiddenChannels.visible(rows, state.hiddenChannels)
    }

    private fun rows(
        source: TvSource,
        lineup: Lineup?,
        state: LiveTvState,
        byId: (Long) -> LiveChannel?,
        groupChannels: (String) -> List<LiveChannel>,
    ): List<ListRow> = when (source) {
        // These have no channel list of their own.
        TvSource.Search, TvSource.OnNow, TvSource.OtherCountries -> emptyList()
        TvSource.Favorites -> resolve(state.favorites, lineup, byId)
        TvSource.Recent -> resolve(state.recents, lineup, byId)
        TvSource.Hidden -> resolve(state.hiddenChannels.toList(), lineup, byId)
        is TvSource.Locals -> lineup?.let { l ->
            locals(l, source.country, state.market.orEmpty()).map { e ->
                // A national feed is not a local station; the suffix says so.
                if (e.section == TvSection.NATIONAL_FEED)
                    // This is the same key as entryRow, so deduplication against other rows still
                    // works.
                    ListRow(e.key, "${nameOf(e)} · National feed", e.best, entry = e)
                else entryRow(e)
            }
        }.orEmpty()
        is TvSource.Row -> lineup?.let { l ->
            allOf(l, source.country).let { all ->
                if (source.genre == null) all.map { entryRow(it) }
                    .sortedWith(compareBy({ it.name.lowercase() }, { it.key }))
                else all.filter { genreOf(it) == source.genre }
                    .sortedWith(prominence)
                    .map { entryRow(it) }
            }
        }.orEmpty()
        is TvSource.More -> lineup?.more?.firstOrNull { it.categoryId == source.categoryId }
            ?.channels.orEmpty().map { rawRow(it) }
        is TvSource.Group -> groupChannels(source.categoryId).map { rawRow(it) }
        // Locals outside your market, each labelled with its first market.
        TvSource.OtherCities -> lineup?.let { l ->
            elsewhere(l, state.market).map { e ->
                ListRow(
                    key = e.key,
                    name = listOfNotNull(e.markets.firstOrNull()?.let(Locals::displayName), e.name)
                        .joinToString(" · "),
                    logo = e.best, entry = e,
                )
            }
        }.orEmpty()
        // Channels of the country's groups that aren't hidden.
        is TvSource.OtherCountry -> state.countryGroups[source.code].orEmpty()
            .filter { it !in state.hiddenGroups }
            .flatMap { groupChannels(it) }
            .map { rawRow(it) }
        // This repeats the rail's "Other" filter, but it is not blocked by fallback mode here.
        TvSource.Other -> lineup?.more.orEmpty()
            .filter { it.section == TvSection.MORE_OTHER && it.categoryId !in state.hiddenGroups }
            .flatMap { it.channels }.map { rawRow(it) }
    }

    /** Rows for channel ids — a collapsed entry when the lineup ships it, raw otherwise. */
    fun resolve(ids: List<Long>, lineup: Lineup?, byId: (Long) -> LiveChannel?): List<ListRow> =
        ids.mapNotNull { id -> lineup?.entryOf?.get(id)?.let { entryRow(it) } ?: byId(id)?.let(::rawRow) }
            .distinctBy { it.key }

    /**
     * Rows for search hits: lineup entries once each, ordered by prominence, then the hits
     * the lineup doesn't know as raw channels.
     */
    fun search(hits: List<LiveChannel>, lineup: Lineup?): List<ListRow> {
        // A collapsed carriage may answer under two member ids; the entry appears once.
        val entries = LinkedHashMap<String, TvChannel>()
        val raw = mutableListOf<ListRow>()
        hits.forEach { c ->
            val entry = lineup?.entryOf?.get(c.id)
            // Only the first hit for an entry key is kept; later member ids of the same carriage
            // are ignored.
            if (entry != null) entries.putIfAbsent(entry.key, entry) else raw += rawRow(c)
        }
        // Entries come first, ordered by prominence, with raw hits after them in their original
        // order. The final distinct step also drops a raw hit that repeats an "id:" key.
        return (entries.values.sortedWith(prominence).map { entryRow(it) } + raw).distinctBy { it.key }
    }

    /**
     * The cache is weakly keyed by channel, so entries go once a lineup's channels are no longer
     * referenced. A repeat call for the same channel skips cleaning.
     */
    fun nameOf(e: TvChannel): String = names.getOrPut(e) {
        when (e.section) {
            // A local station keeps its name as written.
            TvSection.LOCAL -> clean(e.name)
            else -> DisplayName.pretty(clean(e.name))
        }
    }

    /** A name read from guide data, tidied by [Xmltv.cleanTitle]. */
    private fun clean(name: String) = Xmltv.cleanTitle(name, 200)

    /** Caches every name ahead of a browse screen reading them. */
    fun warm(lineup: Lineup) {
        // Only networks and national feeds are warmed; other channels get their names cached on
        // first read.
        lineup.networks.values.flatten().forEach(::nameOf)
        lineup.nationalFeeds.forEach(::nameOf)
    }

    fun entryRow(e: TvChannel): ListRow = ListRow(e.key, nameOf(e), e.best, entry = e)
    private fun rawRow(c: LiveChannel): ListRow = ListRow("id:${c.id}", c.title, c, entry = null)

    private fun genreOf(e: TvChannel) = e.genre ?: Genre.ENTERTAINMENT

    private fun allOf(lineup: Lineup, country: String): List<TvChannel> =
        (lineup.networks[country].orEmpty() + lineup.nationalFeeds.filter { it.country == country })

    /**
     * The locals block for [country] in [market]: your locals plus national feeds for
     * affiliates you have no local for, ordered by network.
     */
    fun locals(lineup: Lineup, country: String, market: String): List<TvChannel> {
        if (country != "US") return emptyList()
        // With no market, the block is only national feeds, since carried is empty and no feed is
        // excluded.
        val home = if (market.isEmpty()) emptyList() else lineup.localsIn(market)
        // Locals without an affiliate add nothing here, so national feeds with a null affiliate
        // are never excluded by this set.
        val carried = home.mapNotNull { it.affiliate }.toSet()
        // A national feed is added only for affiliates with no home local. With an ABC local in
        // the market, the ABC national feed is left out, while a CBS feed with no CBS local stays.
        return (home + lineup.nationalFeeds.filter { it.country == country && it.affiliate !in carried })
            .sortedWith(
                compareBy<TvChannel>({ networkOrder(it.affiliate) }, { it.affiliate ?: "" })
                    .thenBy { if (it.section == TvSection.LOCAL) 0 else 1 } // your local leads its affiliate
                    .thenBy { it.name },
            )
    }

    /** The locals not carried in [market]; all locals when no market is set. */
    private fun elsewhere(lineup: Lineup, market: String?): List<TvChannel> =
        if (market.isNullOrEmpty()) lineup.locals
        else lineup.locals.filterNot { market in it.markets }
}
