/*
 * Turns settings state into the short strings the settings screen shows: an explanation under each
 * row, a value beside it, and the label a row shows while it waits for confirmation. Every
 * function is pure and keeps no state. Each takes counts, flags, enum values or lines already
 * built elsewhere, and picks a string by branching on them. Most functions stand alone, but
 * updateNote falls back on the explanation for the update-check row, and refreshNote shortens its
 * text to fit EXPLAIN_MAX. Nothing needs calling in any order.
 */
package com.taldeno.gameday.settings

import com.taldeno.gameday.Spoilers
import com.taldeno.gameday.data.Updates
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.hopper.NudgeMode

object SettingsLines {

    // Longest refresh note that is shown whole; a longer one drops its overnight part.
    const val EXPLAIN_MAX = 50

    /**
     * A short explanation shown under a row, or null when the row has none.
     */
    fun explain(row: SettingsRow): String? = when (row) {
        // Only the rows listed here get an explanation, and every other row reaches the else
        // branch and gets null. A new row needs its own branch here before explain returns text
        // for it.
        SettingsRow.SWITCH_PROFILE   -> "Each profile has its own teams, lists and history."
        SettingsRow.MANAGE_PROFILES  -> "Add, rename or delete profiles."
        SettingsRow.CHECK_UPDATES    -> "Asks streambox.example for a newer version."
        SettingsRow.CLEAR_HISTORY    -> "Progress, Continue watching and watched marks."
        SettingsRow.RESET_FEED       -> "Brings back hidden channels and titles."

        SettingsRow.TEAMS            -> "Their games get their own row at the top."
        SettingsRow.LEAGUES          -> "Show, hide and order leagues, by sport."
        SettingsRow.F1_DRIVER        -> "Their onboard comes first on the pit wall."

        SettingsRow.HOPPER_SLOTS     -> "Hold Play/Pause while watching to flip between."
        SettingsRow.SCORE_TICKER     -> "Other slots' scores across the top of the player."
        SettingsRow.ORDER            -> "By excitement puts the closest games first."

        SettingsRow.COUNTRIES        -> "Your picks first, the rest under Other countries."
        SettingsRow.LOCAL_CHANNELS   -> "Your city under Locals, others under Other cities."
        SettingsRow.CHANNEL_NAMES    -> "Wrong countries? Switch to your provider's groups."
        SettingsRow.HIDDEN_GROUPS    -> "OK brings every hidden group back."

        SettingsRow.VOD_LANGUAGE     -> "Titles start in this language when they have it."
        SettingsRow.VOD_SECOND       -> "Next best when a title isn't in your language."

        SettingsRow.VIDEO_QUALITY    -> "A version you pick for a title is kept for it."

        SettingsRow.SUBTITLE_LANGUAGE -> "Titles start with subtitles in this language."
        SettingsRow.SDH              -> "Subtitles for the hard of hearing, when there."
        SettingsRow.AUDIO_LANGUAGE   -> "Original is each file's own main audio."
        SettingsRow.PICK_VERSION     -> "Plays another version that has your subtitles."
        SettingsRow.SUBTITLE_SIZE    -> "Small, Medium or Large. The sample is real size."
        SettingsRow.BACKGROUND_BOX   -> "A see-through box behind each line."
        SettingsRow.TRANSLATE_INTO   -> "For titles with only English subtitles."
        SettingsRow.LANGUAGES_ON_TV  -> "Download a language once; then no internet."

        SettingsRow.SHOW_ME_HOW      -> "Pair, type, pin and hop, in three short steps."

        SettingsRow.PLAYER_IDENTITY  -> "Only if your provider won't answer the app."

        SettingsRow.GET_PRO          -> "Pay once, yours to keep. No subscription."

        SettingsRow.LICENCE_KEY      -> "The key from your Gumroad receipt."

        SettingsRow.HOW_TOS          -> "All the guides, any time."
        SettingsRow.RESTART_APP      -> "Closes and reopens Yagi, if something's stuck."

        SettingsRow.SIGN_OUT         -> "OK twice. Your teams and favourites are kept."
        SettingsRow.DISCONNECT       -> "Ends the phone's session. Pair again any time."

        SettingsRow.ABOUT            -> "Privacy: streambox.example/privacy"

        SettingsRow.LABS             -> "Tests that aren't finished: translator speed."

        else -> null
    }

    /**
     * The when has no else, so the compiler requires every StartOn case to be covered. A new case
     * will not build until it gets a note here.
     */
    fun startOnNote(s: StartOn): String = when (s) {
        StartOn.HOME      -> "What's on for you, then everything else."
        StartOn.SPORTS    -> "Straight to today's games."
        StartOn.LIVE_TV   -> "Straight to your channels."
        StartOn.LAST_USED -> "Where you were last time."
    }

    /**
     * Only SHOW reveals scores; any other Spoilers value gets the hidden-score note.
     */
    fun scoresNote(s: Spoilers): String = when (s) {
        Spoilers.SHOW -> "Every game's score shows."
        else          -> "Shown as \u2013, and Channel Hopper keeps quiet."
    }

    /** What each mode does. */
    fun hotGamesNote(m: NudgeMode): String = when (m) {
        // This is exhaustive like startOnNote, so a new NudgeMode needs its own note before the
        // code builds.
        NudgeMode.NUDGE -> "A note when another slot gets exciting."
        NudgeMode.AUTO_HOP -> "Hops to your teams' games when they get exciting."
        NudgeMode.OFF -> "No notes about other slots."
    }

    fun titlesShownNote(allLanguages: Boolean): String = if (allLanguages)
        "Every title, whatever its language."
    else
        "English only hides titles in other languages."

    /**
     * Zero and one get their own wording; 5 gives "5 teams".
     */
    fun teamsValue(count: Int): String = when (count) {
        0 -> "None yet"
        1 -> "1 team"
        else -> "$count teams"
    }

    /**
     * Both 0 and 1 read "Just you"; 3 gives "3 profiles".
     */
    fun profilesValue(count: Int): String =
        if (count <= 1) "Just you" else "$count profiles"

    /**
     * Zero or below reads "Nothing yet"; 2 gives "2 in progress".
     */
    fun historyValue(inProgress: Int): String =
        if (inProgress > 0) "$inProgress in progress" else "Nothing yet"

    /**
     * Zero or below reads "None"; 4 gives "4 hidden".
     */
    fun feedHiddenValue(count: Int): String =
        if (count > 0) "$count hidden" else "None"

    // Label shown while a row waits for its second OK press.
    fun confirmLabel(row: SettingsRow): String = when (row) {
        // Only these two rows have a confirm wording. Any other row keeps its own label while it
        // waits.
        SettingsRow.CLEAR_HISTORY -> "Press OK again to clear"
        SettingsRow.RESET_FEED    -> "Press OK again to reset"
        else                      -> row.label
    }

    /**
     * Four hidden groups read "Show 4"; zero or below reads "None".
     */
    fun hiddenGroupsValue(count: Int): String = if (count > 0) "Show $count" else "None"

    /**
     * A licence wins over any trial count, so a licensed TV never shows trial days.
     */
    fun proValue(licensed: Boolean, trialDaysLeft: Int): String = when {
        licensed          -> "On this TV"

        // One day left reads "Trial · 1 day left" and three read "Trial · 3 days left". Zero or
        // below falls through to "Trial over".
        trialDaysLeft > 0 -> "Trial \u00b7 $trialDaysLeft day${if (trialDaysLeft == 1) "" else "s"} left"

        else              -> "Trial over"
    }

    /** 1-based, so the first day reads "day 1 of 7" and not "day 0". */
    fun trialDay(daysLeft: Int, days: Int = 7): Int = (days - daysLeft + 1).coerceIn(1, days)

    /**
     * Off gives an empty value.
     */
    fun keptValue(on: Boolean, keptLine: String): String = when {
        !on -> ""
        // "About 2 hours kept on this TV" becomes "About 2 hours". Any line not starting with
        // "About " is read as the space warning.
        keptLine.startsWith("About ") -> keptLine.removeSuffix(" kept on this TV")
        else -> "Not enough space"
    }

    /**
     * When on, the full kept line becomes the note unchanged. The value then shows its short form
     * and the note its long form.
     */
    fun keptNote(on: Boolean, keptLine: String): String =
        if (!on) "Off: Play/Pause stops and comes back live." else keptLine

    /**
     * What the Updates row shows as its value.
     */
    fun updateValue(row: Updates.RowState, version: String): String = when {
        // Version alone is the rest state.
        row.line.isEmpty() -> version
        // The order matters. The up-to-date check runs before the problem check, and the install
        // branch needs no problem, so a failed install falls through to the problem branch.
        row.line == "You're up to date" -> "$version \u00b7 up to date"
        // For example, INSTALL with "Update to 2.4 available" gives "2.4 ready".
        row.action == Updates.Action.INSTALL && !row.problem && row.line.startsWith("Update to ")
            -> row.line.removePrefix("Update to ").substringBefore(" available") + " ready"
        // With a problem, an install action reads "Update failed" and any other action reads
        // "Couldn't check".
        row.problem -> if (row.action == Updates.Action.INSTALL) "Update failed" else "Couldn't check"
        else -> row.line
    }

    // The row's line is the note unless it is empty or just says up to date.
    fun updateNote(row: Updates.RowState): String =
        row.line.takeIf { it.isNotEmpty() && it != "You're up to date" }
            ?: explain(SettingsRow.CHECK_UPDATES)!!

    /**
     * All SendStatus cases are covered without an else. A new status must be added here and in
     * sendLogsNote. Only Sent carries the code that is shown.
     */
    fun sendLogsValue(s: com.taldeno.gameday.diag.SendStatus): String = when (s) {
        com.taldeno.gameday.diag.SendStatus.Idle -> ""
        com.taldeno.gameday.diag.SendStatus.Sending -> "Sending\u2026"
        is com.taldeno.gameday.diag.SendStatus.Sent -> "Code ${s.code}"
        com.taldeno.gameday.diag.SendStatus.Failed -> "Didn't send"
    }

    /**
     * Idle and Sending share one note, since nothing has come back yet.
     */
    fun sendLogsNote(s: com.taldeno.gameday.diag.SendStatus): String = when (s) {
        com.taldeno.gameday.diag.SendStatus.Idle,
        com.taldeno.gameday.diag.SendStatus.Sending -> "App activity and crashes, no addresses or logins."
        is com.taldeno.gameday.diag.SendStatus.Sent -> "Email the code to hello@streambox.example"
        com.taldeno.gameday.diag.SendStatus.Failed -> "Couldn't send. Try again later."
    }

    /**
     * While refreshing, the channel age is replaced by the progress text.
     */
    fun refreshValue(refreshing: Boolean, channelsAgo: String): String =
        if (refreshing) "Updating\u2026" else "Channels $channelsAgo"

    /**
     * For example, "5m ago" and "1h ago" give a 28-character base. With no "· last " marker the
     * tail is "and overnight", and the line is 44 characters, within the limit. With overnight
     * ending "· last 3 hours ago", the tail is "overnight 3 hours ago", the line reaches 52, and
     * only the base is returned.
     */
    fun refreshNote(
        moviesAgo: String, showsAgo: String, overnight: String = "",
    ): String {
        val base = "Movies $moviesAgo \u00b7 Shows $showsAgo"
        // substringAfter returns the empty default when the marker is missing, and that includes
        // the default empty overnight.
        val checked = overnight.substringAfter("\u00b7 last ", "")
        val tail = if (checked.isEmpty()) "and overnight" else "overnight $checked"
        val line = "$base \u00b7 $tail"
        // Drop the overnight part when the whole line gets too long.
        return if (line.length <= EXPLAIN_MAX) line else base
    }

    /**
     * Counts show only when both are known. One null is enough to fall back to the general note.
     */
    fun overnightNote(checked: Int?, ready: Int?): String = if (checked == null || ready == null)
        "A few titles an hour, only while the TV is idle."
    else
        "A few an hour while idle \u00b7 $checked checked, $ready ready"

    // Country names where known, the codes otherwise.
    fun countriesValue(chosen: List<String>, names: Map<String, String>): String = when {
        // For example, ["de", "xx"] with names holding only de → Germany gives "Germany, xx".
        chosen.isEmpty() -> "Pick yours"
        else -> chosen.joinToString(", ") { names[it] ?: it }
    }

    /**
     * For example, 3 installed of 12 gives "3 of 12".
     */
    fun languagesOnTvValue(installed: Int, all: Int): String = "$installed of $all"
}
