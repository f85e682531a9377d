package com.taldeno.gameday.profiles

/**
 * Which data a profile owns, and where shared data lives. Kept as one pure
 * object so the rule "is this key mine?" is answered in exactly one place, and
 * tested without Android.
 *
 * Three shapes:
 *  - [PER_PROFILE]: per prefs file, the keys that belong to a profile.
 *  - [TV_FILES]: the playlist/account and other app-level prefs files.
 *  - [SHARED]: what stays device-wide no matter who is on the screen.
 */
object ProfileKeys {

    /** The main app prefs file. */
    const val MAIN = "gameday"

    /** The UI prefs file. */
    const val UI = "yagi_ui"

    /** The prefs files that are split per profile. */
    val SPLIT = listOf(MAIN, UI)

    /** Per-profile keys of [MAIN] and [UI]; [mine] answers for either and
     *  [ProfileFiles.wipe] clears each file with its own set. */
    val PER_PROFILE: Map<String, Set<String>> = mapOf(
        MAIN to setOf(
            // app-side
            "favorites", "hidden_leagues", "known_leagues", "league_order",
            "league_order_version", "sports_seen", "spoilers", "f1_favourite_driver",
            "onboarded", "channel_hopper", "hopper_nudges", "hopper_ticker",
            "hopper_excitement_order", "home_not_interested", "home_not_now",
            "home_launches", "home_welcome_opened", "home_usage", "home_watch_log",
            "start_on", "last_section", "recent_games", "recent_games_at",
            "wall_reminders",
            // tv-side
            "tv_favorites", "tv_recents", "tv_countries", "tv_market",
            "tv_setup_v2", "tv_hidden_channels", "tv_hidden_groups", "tv_known_channels",
            "tv_known_groups", "vod_progress", "vod_watched",
            "vod_continue_removed", "vod_my_list", "vod_show_places",
            "vod_track_picks", "vod_version_picks",
            "vod_language", "vod_language2", "vod_all_languages",
        ),
        UI to setOf(
            "subs_language", "audio_language", "subs_sdh", "subs_size", "subs_box",
            "live_captions", "subs_pick_version", "subs_translate_to",
            "search_recent",
        ),
    )

    /** Device-wide keys that must NOT move between profiles — shared
     *  reference/cache/experience state, kept separately from [PER_PROFILE]. */
    val SHARED: Map<String, Set<String>> = mapOf(
        MAIN to setOf(
            "good_streams", "stream_health", "tv_good_copies",
            "naming_profile", "naming_profile_pending", "naming_groups_only",
            "server_zone", "server_zone_at", "timeshift_form",
            "guide_etag", "guide_modified", "guide_hash", "guide_schedule",
            "playlist_etag", "playlist_modified", "playlist_epg_urls",
            "playlist_tvg_shift", "playlist_staging",
            "nightly_last", "nightly_summary", "nightly_summary_at",
            "vod_stale_before", "vod_quality",
        ),
        UI to setOf(
            "pause_rewind", "labs_on", "pause_pro_line_shown", "hint_launches",
            "settings_category",
            "translate_explainer_seen",
            "subs_overnight", "subs_overnight_off_until", "subs_overnight_summary",
            "subs_overnight_summary_at", "subs_overnight_total", "subs_overnight_tried",
        ),
    )

    /** Other known prefs files and their keys. */
    val TV_FILES: Map<String, Set<String>> = mapOf(
        "yagi_account" to setOf(
            "kind", "server", "username", "password", "m3u", "playlist",
            "epg", "user_agent", "dev_login_seeded",
        ),
        "yagi_account_plain" to setOf(
            "kind", "server", "username", "password", "m3u", "playlist",
            "epg", "user_agent", "dev_login_seeded",
        ),
        "yagi_pro" to setOf(
            "key", "plan", "last_check", "trial_start_*", "trial_verified_*",
        ),
        "yagi_update" to setOf("latest", "stats_day", "pricing", "models", "walls", "walls_at"),
        "yagi_diag" to setOf("install_id"),
        // The profile list itself.
        "yagi_profiles" to setOf("profiles", "active", "pending_wipe"),
    )

    /** Per-profile non-prefs files, by base name. */
    val PER_PROFILE_FILES = listOf(
        "home.json",
    )

    /** Is [key] one a profile owns in [file]? A null key is never owned. */
    fun mine(file: String, key: String?): Boolean =
        key != null && PER_PROFILE[file]?.contains(key) == true

    /** Every key the registry names. */
    val known: Set<String>
        get() = (PER_PROFILE.values + SHARED.values + TV_FILES.values)
            .flatten().toSet()
}
