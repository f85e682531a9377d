package com.taldeno.gameday.ui

import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.LiveTvState
import com.taldeno.gameday.lineup.Locals
import com.taldeno.gameday.lineup.Market

/**
 * Logic for the Live TV setup flow: the countries dialog and the city picker.
 */
object TvSetup {

    /** Setup is asked for once the lineup is loaded, until countries are chosen and setup is marked done. */
    fun needed(s: LiveTvState): Boolean =
        s.loaded && !s.fallback && (!s.chosen.isNotEmpty() || !s.tvSetupDone)

    /** The countries already chosen, else those of the US/UK/AU default the provider has. */
    fun initialCountries(s: LiveTvState): Set<String> {
        val chosen = s.chosen.toSet()
        // With nothing chosen, only defaults the provider lists are kept, so a provider without AU
        // yields {US, UK}.
        return chosen.ifEmpty {
            DEFAULT_COUNTRIES.filter { code -> s.countries.any { it.code == code } }.toSet()
        }
    }

    /**
     * Commit the countries dialog. True when the flow continues to the city
     * picker (there are local channels to set); false closes the setup.
     */
    fun countriesChosen(model: LiveTvModel, codes: List<String>): Boolean {
        // The countries are set only when the set differs, so reordering or repeating the same
        // codes leaves the stored choice as it was.
        if (codes.toSet() != model.state.value.chosen.toSet()) model.setCountries(codes)
        // Only a US choice has cities to pick, so setup stays open and is marked done later by
        // marketChosen or skip.
        if (codes.any { it == "US" }) return true
        model.markTvSetupDone()
        return false
    }

    /** A city was picked — the setup is done. */
    fun marketChosen(model: LiveTvModel, key: String) {
        model.setMarket(key)
        model.markTvSetupDone()
    }

    /**
     * Every way out of the whole flow. Only a skip after the list was seen marks
     * the setup done; skipping a question never shown leaves it to be asked again.
     */
    fun skip(model: LiveTvModel, sawList: Boolean) {
        // Without the list seen, nothing is recorded, so needed stays true and the flow comes
        // back.
        if (sawList) model.markTvSetupDone()
    }

    /** The cities this provider's US feed serves; null without a US lineup. */
    fun marketsFor(s: LiveTvState): List<Market>? = s.lineup?.takeIf { "US" in it.networks }?.markets

    /** The markets whose name contains the trimmed query, ignoring case; all of them for a blank query. */
    fun filter(markets: List<Market>, query: String): List<Market> {
        // A query of only spaces trims to empty and returns every market.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return markets
        return markets.filter { it.name.lowercase().contains(q) }
    }

    /** What a row says about the city: its station count and affiliates. */
    fun summary(m: Market): String =
        "${m.stations} station${if (m.stations == 1) "" else "s"}" +
            if (m.affiliates.isNotEmpty()) "  ·  ${m.affiliates.joinToString(" ")}" else ""

    /**
     * Where the list starts. Row 0 is "No local channels" and rows 1+ the markets:
     * an empty key lands on row 0, a shown market on its row, anything else on the
     * first market (row 0 when there are none).
     */
    fun focusIndex(shown: List<Market>, current: String?): Int = when {
        current == "" -> 0
        // The +1 skips row 0, so a key held by the third shown market gives row 3; a key not among
        // the shown markets falls through to the first market.
        current != null && shown.any { it.key == current } -> shown.indexOfFirst { it.key == current } + 1
        shown.isNotEmpty() -> 1
        else -> 0
    }

    /** The key of the row the list opens on; "" for "No local channels". */
    fun startCity(markets: List<Market>, current: String?): String {
        val pos = focusIndex(markets, current)
        // Row positions are one ahead of list indexes, so row 2 reads markets[1]; row 0 has no
        // market and gives "".
        return if (pos == 0) "" else markets[pos - 1].key
    }

    /** With Ok held and a list to pick from, the key the list would open on; else null. */
    fun heldPick(okHeld: Boolean, markets: List<Market>?, current: String?): String? =
        if (okHeld && markets != null) startCity(markets, current) else null

    /** Local channels are offered when the US is among the chosen countries. */
    fun showsLocals(s: LiveTvState): Boolean = s.chosen.contains("US")

    /** The country set is offered unless the feed is on its fallback. */
    fun showsCountries(s: LiveTvState): Boolean = !s.fallback

    /** The channel-name control's label. */
    fun channelNamesLabel(s: LiveTvState): String = "Channel names:  ${channelNamesValue(s)}"

    fun channelNamesValue(s: LiveTvState): String = if (s.groupsOnly) "Your provider's groups"
        else if (s.fallback) "Automatic (your provider's groups)"
        else "Automatic (by country)"

    /** The settings line for local channels: which city is picked. */
    fun settingsLabel(s: LiveTvState): String = "Local channels:  ${localChannelsValue(s)}"

    /**
     * A null market means no city was ever picked, while "" means "No local channels" was picked
     * on purpose.
     */
    fun localChannelsValue(s: LiveTvState): String = when (val m = s.market) {
        null -> "pick your city"
        "" -> "none"
        else -> s.lineup?.market(m)?.name ?: Locals.displayName(m)
    }

    val DEFAULT_COUNTRIES = listOf("US", "UK", "AU")
}
