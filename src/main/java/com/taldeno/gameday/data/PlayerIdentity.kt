package com.taldeno.gameday.data

/**
 * The players this might be, by the user agent they send.
 */
enum class PlayerIdentity(val label: String, val agent: String) {
    SMARTERS("IPTV Smarters", "IPTVSmartersPro"),
    TIVIMATE("TiviMate", "TiviMate/5.1.6 (Android 11)"),
    VLC("VLC", "VLC/3.0.21 LibVLC/3.0.21"),
    YAGI("Yagi", "YagiTV/1.0 (Android TV)");

    /** What the next try puts in front. Wraps around to the first. */
    fun next(): PlayerIdentity = entries[(ordinal + 1) % entries.size]

    companion object {
        val DEFAULT = SMARTERS

        fun of(agent: String): PlayerIdentity? = entries.find { it.agent == agent }

        /**
         * Any agent outside the list is shown as Custom.
         */
        fun labelOf(agent: String): String = of(agent)?.label ?: "Custom"

        /**
         * Whatever comes after THIS one, or the first when this one was not built in the first place.
         */
        fun after(agent: String): PlayerIdentity = of(agent)?.next() ?: entries.first()
    }
}
