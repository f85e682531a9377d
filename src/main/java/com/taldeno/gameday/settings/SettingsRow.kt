/*
 * Declares every Settings row, each tied to one category, a RowKind that sets how it behaves, an
 * optional group heading and an advanced flag. Entries within a category are drawn and navigated
 * in declaration order, because SettingsRules.rows filters the entries without sorting them.
 * SettingsRules.shown then drops rows whose condition in SettingsFacts is false.
 * SettingsRules.reachable narrows that set to focusable rows, and skips advanced rows while their
 * fold is closed.
 */
package com.taldeno.gameday.settings

/**
 * One row in Settings. [label] is the text the row is drawn with.
 */
enum class SettingsRow(
    val category: SettingsCategory,
    val label: String,
    val kind: RowKind,
    val group: String? = null,
    val advanced: Boolean = false,
) {
    // ── General ──
    GLANCE_PROVIDER(SettingsCategory.GENERAL, "Provider", RowKind.CARD, group = "At a glance"),
    /**
     * Shown only when facts.proLaunched is true, as is GET_PRO.
     */
    GLANCE_PRO(SettingsCategory.GENERAL, "Yagi TV Pro", RowKind.CARD, group = "At a glance"),
    GLANCE_SUBTITLES(SettingsCategory.GENERAL, "Subtitles", RowKind.CARD, group = "At a glance"),
    GLANCE_PHONE(SettingsCategory.GENERAL, "Phone Buddy", RowKind.CARD, group = "At a glance"),

    /**
     * PAGE rows report opens as true, so activating one moves focus to a new page instead of
     * acting in place.
     */
    SWITCH_PROFILE(SettingsCategory.GENERAL, "Switch profile", RowKind.PAGE, group = "Profile"),
    MANAGE_PROFILES(SettingsCategory.GENERAL, "Manage profiles", RowKind.PAGE, group = "Profile"),

    /**
     * CYCLE fits small value sets. SettingsRules.kindFor returns CYCLE for up to 4 values and
     * PICKER above that, so 4 values gives CYCLE and 5 gives PICKER.
     */
    START_ON(SettingsCategory.GENERAL, "Start on", RowKind.CYCLE, group = "App"),
    CHECK_UPDATES(SettingsCategory.GENERAL, "Check for updates", RowKind.ACTION, group = "App"),

    /**
     * ACTION rows act in place, since opens is false, and can still take focus.
     */
    CLEAR_HISTORY(SettingsCategory.GENERAL, "Clear watch history", RowKind.ACTION, group = "Your feed"),
    RESET_FEED(SettingsCategory.GENERAL, "Reset hidden and not-interested", RowKind.ACTION, group = "Your feed"),

    // ── Sports ──
    TEAMS(SettingsCategory.SPORTS, "Your teams", RowKind.PAGE, group = "Following"),
    /**
     * Moving an entry within its category changes both where it is drawn and the dpad order that
     * reachable returns.
     */
    LEAGUES(SettingsCategory.SPORTS, "Leagues", RowKind.PAGE, group = "Following"),
    SCORES(SettingsCategory.SPORTS, "Scores", RowKind.CYCLE, group = "Following"),
    F1_DRIVER(SettingsCategory.SPORTS, "Favourite F1 driver", RowKind.PAGE, group = "Following"),

    HOPPER_SLOTS(SettingsCategory.SPORTS, "Your slots", RowKind.PAGE, group = "Channel Hopper"),
    HOT_GAMES(SettingsCategory.SPORTS, "Hot games", RowKind.CYCLE, group = "Channel Hopper"),
    SCORE_TICKER(SettingsCategory.SPORTS, "Score ticker", RowKind.CYCLE, group = "Channel Hopper"),
    ORDER(SettingsCategory.SPORTS, "Order", RowKind.CYCLE, group = "Channel Hopper"),

    // ── Live TV ──
    COUNTRIES(SettingsCategory.LIVE_TV, "Countries", RowKind.PAGE),
    /**
     * Shown only when facts.locals is true. COUNTRIES, just above, depends on facts.countries.
     */
    LOCAL_CHANNELS(SettingsCategory.LIVE_TV, "Local channels", RowKind.PAGE),
    PAUSE_REWIND(SettingsCategory.LIVE_TV, "Pause & rewind", RowKind.SWITCH),
    /**
     * The fold row itself has advanced false, so it stays reachable while closed and can be used
     * to open the advanced rows under it.
     */
    LIVE_TV_ADVANCED(SettingsCategory.LIVE_TV, "Advanced", RowKind.FOLD),
    /**
     * With advanced true, reachable leaves this row out unless open is passed as true.
     */
    CHANNEL_NAMES(SettingsCategory.LIVE_TV, "Channel names", RowKind.CYCLE, advanced = true),
    HIDDEN_GROUPS(SettingsCategory.LIVE_TV, "Hidden groups", RowKind.ACTION, advanced = true),

    // ── Movies & shows ──
    TITLES_SHOWN(SettingsCategory.MOVIES_SHOWS, "Titles shown", RowKind.CYCLE, group = "Browsing"),
    /**
     * PICKER rows open a pop-up, so opens is true.
     */
    VOD_LANGUAGE(SettingsCategory.MOVIES_SHOWS, "Language", RowKind.PICKER, group = "When a title starts"),
    VOD_SECOND(SettingsCategory.MOVIES_SHOWS, "Second choice", RowKind.PICKER, group = "When a title starts"),
    VIDEO_QUALITY(SettingsCategory.MOVIES_SHOWS, "Video quality", RowKind.CYCLE, group = "When a title starts"),

    // ── Subtitles ──
    SUBTITLE_LANGUAGE(SettingsCategory.SUBTITLES, "Subtitle language", RowKind.PICKER, group = "Every movie and show starts with"),
    SDH(SettingsCategory.SUBTITLES, "Hard of hearing (SDH)", RowKind.SWITCH, group = "Every movie and show starts with"),
    AUDIO_LANGUAGE(SettingsCategory.SUBTITLES, "Audio language", RowKind.PICKER, group = "Every movie and show starts with"),
    PICK_VERSION(SettingsCategory.SUBTITLES, "Pick a version with subtitles", RowKind.SWITCH, group = "Every movie and show starts with"),

    SUBTITLE_SIZE(SettingsCategory.SUBTITLES, "Subtitle size", RowKind.CYCLE, group = "Look"),
    BACKGROUND_BOX(SettingsCategory.SUBTITLES, "Background box", RowKind.SWITCH, group = "Look"),

    TRANSLATE_INTO(SettingsCategory.SUBTITLES, "Translate English into", RowKind.PICKER, group = "Translated subtitles"),
    /**
     * Target of the HowTo.TRANSLATE shortcut. SettingsTarget requires its category to be
     * SUBTITLES, so moving this row to another category makes that shortcut fail its require
     * check.
     */
    LANGUAGES_ON_TV(SettingsCategory.SUBTITLES, "Languages on this TV", RowKind.PAGE, group = "Translated subtitles"),
    /**
     * Shown only when facts.languageOnTv is true.
     */
    OVERNIGHT(SettingsCategory.SUBTITLES, "Check titles overnight", RowKind.SWITCH, group = "Translated subtitles"),

    // ── Phone Buddy ──
    PHONE_CODE(SettingsCategory.PHONE, "Phone Buddy code", RowKind.INFO),
    /**
     * PHONE_CODE, just above, is INFO and not focusable, so reachable skips it and this row can
     * take first focus in PHONE.
     */
    SHOW_ME_HOW(SettingsCategory.PHONE, "Show me how", RowKind.PAGE),
    /**
     * Shown only while facts.phonePaired is true.
     */
    DISCONNECT(SettingsCategory.PHONE, "Disconnect", RowKind.ACTION),

    // ── Account ──
    SIGN_OUT(SettingsCategory.ACCOUNT, "Sign out", RowKind.ACTION, group = "Provider"),
    ACCOUNT_ADVANCED(SettingsCategory.ACCOUNT, "Advanced", RowKind.FOLD, group = "Provider"),
    /**
     * Advanced under the ACCOUNT_ADVANCED fold; reachable drops it while that fold is closed.
     */
    PLAYER_IDENTITY(SettingsCategory.ACCOUNT, "Player identity", RowKind.CYCLE, group = "Provider", advanced = true),
    GET_PRO(SettingsCategory.ACCOUNT, "Get Pro", RowKind.PAGE, group = "Yagi TV Pro"),
    /**
     * Needs facts.proLaunched true and facts.licensed false. Licensing a device hides it even
     * after launch.
     */
    LICENCE_KEY(SettingsCategory.ACCOUNT, "Enter a licence key", RowKind.PAGE, group = "Yagi TV Pro"),

    // ── Help ──
    HOW_TOS(SettingsCategory.HELP, "How-tos", RowKind.PAGE),
    SEND_LOGS(SettingsCategory.HELP, "Send logs", RowKind.ACTION),
    REFRESH_LISTS(SettingsCategory.HELP, "Refresh lists now", RowKind.ACTION),
    RESTART_APP(SettingsCategory.HELP, "Restart Yagi", RowKind.ACTION),
    ABOUT(SettingsCategory.HELP, "About Yagi TV", RowKind.ACTION),
    /**
     * Shown only when facts.labsOn is true. The semicolon closes the entry list so that members
     * can follow.
     */
    LABS(SettingsCategory.HELP, "Labs", RowKind.PAGE);

    /** Whether activating this row changes focus — a pop-up or a page, never in place. */
    val opens: Boolean get() = kind == RowKind.PICKER || kind == RowKind.PAGE

    /** Read-only rows aren't candidates for first focus. */
    val focusable: Boolean get() = kind != RowKind.INFO
}
