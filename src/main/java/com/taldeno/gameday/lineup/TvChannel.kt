package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel

/**
 * A channel of the lineup, with all of its stream variants.
 */
class TvChannel(
    /** the compare name, without the country */
    val key: String,
    val country: String,
    /** the name as it is shown */
    val name: String,
    val section: TvSection,
    val genre: Genre?,
    /** the streams of this channel; the first one is the best */
    val variants: List<LiveChannel>,
    val guideId: Long?,
    val affiliate: String? = null,
    val callSign: String? = null,
    val markets: List<String> = emptyList(),
    logo: String? = null,
) {
    /** Bound afterwards. */
    var logo: String? = logo
        /**
         * Only code in this module can bind the logo after construction.
         */
        internal set

    /**
     * Throws when the list of variants is empty, so every channel must carry at least one stream.
     */
    val best: LiveChannel get() = variants.first()
    override fun toString() = "$key (${variants.size})"
}
