/*
 * Holds the fixed wording for every in-app guide: a one-line card summary and an ordered list of
 * steps for each HowTo value. Both cardLine and steps are exhaustive `when` expressions with no
 * else branch, so a new HowTo constant will not compile until both give it a branch. Each Step
 * pairs its text with one Scene picture and, where known, the remote keys to light and the one key
 * held. The strings carry their own markup: `**...**` around emphasised words and bracketed key
 * symbols such as [pp], [left] or [up]. Nothing is stored between calls; each call builds fresh
 * lists and Step objects.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.home.HowTo

/**
 * One guide, drawn twice: the card and the dialog a press opens. Both read from
 * here and cannot drift apart.
 *
 * Every [Step.chip] spells the key it names with a bracketed symbol such as `[pp]`.
 */
object HowToGuides {

    /** The picture a step shows beside its text. */
    enum class Scene {
        /**
         * The 24 constants are listed in the order the steps below use them, and each one is used
         * by exactly one step: eight guides of three steps each. A constant added here is shown by
         * no step until some Step names it.
         */
        HOLD_PP,
        STRIP,
        MENU,
        CODE,
        PAIRED,
        KEYBOARD,
        PEEK,
        PEEK_SWITCH,
        PEEK_BACK,
        PAUSED,
        SEEK,
        LIVE,
        GRID,
        TILE,
        REMIND,
        FAVOURITES,
        NUMBERS,
        REORDER,
        SCORES,
        HIDDEN,
        KICKOFF,
        SUBS_SETTINGS,
        SUBS_SHEET,
        WATCH_IN,
    }

    /**
     * One screen of a guide. Steps that do not set lit or hold light no keys and mark nothing as
     * held. Every step below that sets hold also puts the same key in lit, so a held key is lit as
     * well as marked. Because this is a data class, two Steps built from the same strings, scene
     * and keys compare equal, even though steps creates new instances on each call.
     */
    data class Step(
        val title: String,
        val body: List<String>,
        /** The control this step is about, spelled with its own symbol. */
        val chip: String,
        val scene: Scene,
        val caption: String,
        /** Keys to light on the mock remote. Only some steps know exactly. */
        val lit: Set<RemoteKey> = emptySet(),
        /** The key held rather than pressed, if any. */
        val hold: RemoteKey? = null,
    )

    /** The one-line summary shown on a guide's card. */
    fun cardLine(h: HowTo): String = when (h) {
        /**
         * Only some summaries have `**...**` emphasis or key symbols; the WALLS, NUMBERS, SPOILERS
         * and TRANSLATE lines are plain text.
         */
        HowTo.HOPPER -> "**Hold [pp]** while you watch to flip between games and channels"
        HowTo.PHONE -> "Phone Buddy: type, browse and play from your phone"
        HowTo.PEEK -> "**[up] [down]** shows what's on; it only switches when you stop"
        HowTo.REWIND -> "**[pp]** pauses any channel and **[left]** rewinds"
        HowTo.WALLS -> "Every court, every onboard, side by side on one screen"
        HowTo.NUMBERS -> "Press 3 for your third favourite, on any remote with numbers"
        HowTo.SPOILERS -> "Hide every score until you've seen the game"
        HowTo.TRANSLATE -> "Movies and shows in your language, made on this TV"
    }

    /**
     * Returns the steps in the order they are listed, and every guide has exactly three. The
     * result is built on each call, so changing text here changes both the card and the dialog.
     */
    fun steps(h: HowTo): List<Step> = when (h) {
        // Play/Pause is held in the first step and OK in the third, so both set hold as well as
        // lit. The middle step lights Left and Right without a hold, because those keys are
        // pressed.
        HowTo.HOPPER -> listOf(
            Step(
                "Hold [pp] while you watch",
                listOf(
                    "Hold **Play/Pause** for about a second, on any game or channel.",
                    "Channel Hopper slides up over the picture. The picture keeps playing.",
                ),
                "[pp] Hold, don't press",
                Scene.HOLD_PP,
                "Watching anything: a game, a channel, a wall",
                lit = setOf(RemoteKey.PLAY_PAUSE),
                hold = RemoteKey.PLAY_PAUSE,
            ),
            Step(
                "[left] [right] to choose, OK to switch",
                listOf(
                    "Every slot has its live score, so you can see which game needs you.",
                    "**OK** switches. **Back** closes it and you stay put.",
                ),
                "[left] [right] choose · OK watch",
                Scene.STRIP,
                "What you watched in the last 3 hours, plus your teams' live games",
                lit = setOf(RemoteKey.LEFT, RemoteKey.RIGHT),
            ),
            Step(
                "Pin the ones you want",
                listOf(
                    "**Hold OK** on a game or a channel and pick **Add to Channel Hopper**.",
                    "Pinned slots stay, in your order. You can line them up on your phone too.",
                ),
                "Hold OK · Add to Channel Hopper",
                Scene.MENU,
                "On a game card, a channel, or in the player",
                lit = setOf(RemoteKey.OK),
                hold = RemoteKey.OK,
            ),
        )

        // Only the first step lights a key (OK), and it sets no hold even though its body mentions
        // holding OK; the pairing and keyboard steps leave lit empty, so no key is lit on the mock
        // remote while they are shown.
        HowTo.PHONE -> listOf(
            Step(
                "Put the code on the TV",
                listOf(
                    "Open **Settings › Phone Buddy**, or hold **OK** while you watch and pick **Phone Buddy**.",
                    "A code comes up. The TV only listens for a phone while it's there.",
                ),
                "Settings › Phone Buddy",
                Scene.CODE,
                "On the TV: the code and a short address",
                lit = setOf(RemoteKey.OK),
            ),
            Step(
                "Scan it with your phone",
                listOf(
                    "Point your phone's camera at the code and open the link. There's no app to install.",
                    "The TV says **Phone connected**. Your phone can now pin, reorder and hop while you watch.",
                ),
                "Phone connected",
                Scene.PAIRED,
                "Any phone on the same Wi-Fi as the TV",
            ),
            Step(
                "Type on your phone",
                listOf(
                    "In **Search**, the code beside the box lets you type with your phone's keyboard instead of the remote's.",
                    "It also works for signing in and for a licence key.",
                ),
                "Search · Type on your phone",
                Scene.KEYBOARD,
                "Search, sign-in and Get Pro",
            ),
        )

        // The three steps use the three PEEK scenes in order: browse with Up and Down, commit with
        // OK, cancel with Back. Each step lights only the keys its own text names. The delay in
        // the second caption is wording only; no timing value is set here.
        HowTo.PEEK -> listOf(
            Step(
                "[up] [down] while you watch a channel",
                listOf(
                    "In the Live TV player, **Up** and **Down** move through the list you came from.",
                    "The picture doesn't change yet: a card shows what's on now and next.",
                ),
                "[up] [down] Peek",
                Scene.PEEK,
                "Watching a channel from Live TV",
                lit = setOf(RemoteKey.UP, RemoteKey.DOWN),
            ),
            Step(
                "It switches when you stop",
                listOf(
                    "Leave it for a moment and it switches to the channel you stopped on.",
                    "In a hurry? **OK** switches straight away.",
                ),
                "OK switches now",
                Scene.PEEK_SWITCH,
                "About a second and a half after your last press",
                lit = setOf(RemoteKey.OK),
            ),
            Step(
                "Back keeps what you're watching",
                listOf("Changed your mind? **Back** closes the card and you stay on the channel you were watching."),
                "Back stays put",
                Scene.PEEK_BACK,
                "Nothing changes until you let it",
                lit = setOf(RemoteKey.BACK),
            ),
        )

        // The first step lights Play/Pause with no hold, and its chip says "Press, don't hold".
        // This keeps it apart from the Hopper guide, which holds the same key. The seek step
        // lights Left and Rewind together, so its two rows of body text match the two lit keys.
        HowTo.REWIND -> listOf(
            Step(
                "[pp] pauses any channel",
                listOf(
                    "Press **Play/Pause** while you watch a channel or a game.",
                    "With **Pause & rewind** on in Settings, press it again to carry on from where you paused.",
                ),
                "[pp] Press, don't hold",
                Scene.PAUSED,
                "Live TV and Sports",
                lit = setOf(RemoteKey.PLAY_PAUSE),
            ),
            Step(
                "[left] goes back",
                listOf(
                    "In the Live TV player, **Left** goes back 10 seconds, further the longer you hold it.",
                    "**Rewind** and **Fast-forward** jump a minute at a time.",
                ),
                "[left] back 10 s · [rew] 1 min",
                Scene.SEEK,
                "Watching a channel, with Pause & rewind on",
                lit = setOf(RemoteKey.LEFT, RemoteKey.REWIND),
            ),
            Step(
                "[right] back to live",
                listOf(
                    "**Right** past the end goes back to live.",
                    "Or press **OK** and pick **Back to live**.",
                ),
                "[right] to live",
                Scene.LIVE,
                "The bar shows how far behind you are",
                lit = setOf(RemoteKey.RIGHT),
            ),
        )

        // All three steps light OK, and none sets a hold. The tile step adds Down because its body
        // uses Down to bring the wall back from the player. The wall names listed in the first
        // caption are text only; nothing here filters or checks them.
        HowTo.WALLS -> listOf(
            Step(
                "Open a wall",
                listOf(
                    "When one is on, **OK** on its card in **Sports** opens the wall: every court, onboard or game side by side.",
                    "The **Walls** chip on Sports shows what's on and what's next.",
                ),
                "OK on a wall's card",
                Scene.GRID,
                "Tennis, F1, golf majors, NFL Sundays and matchdays",
                lit = setOf(RemoteKey.OK),
            ),
            Step(
                "OK plays a tile",
                listOf(
                    "Move between tiles with the arrows. **OK** plays one full screen.",
                    "In the player, **Down** brings the wall back to pick another.",
                ),
                "OK plays · [down] the wall again",
                Scene.TILE,
                "The wall stays a press away",
                lit = setOf(RemoteKey.OK, RemoteKey.DOWN),
            ),
            Step(
                "Never miss the next one",
                listOf(
                    "On a wall's page, **Remind me** puts a bell on its next date.",
                    "On the day, the wall's card leads Sports.",
                ),
                "Remind me",
                Scene.REMIND,
                "Sports › Walls › a wall's page",
                lit = setOf(RemoteKey.OK),
            ),
        )

        // The first and third steps hold OK, matching their "Hold OK" chips; the middle step
        // lights only OK. No number key is put in lit, so during the digit step the mock remote
        // lights OK alone, even though the text tells the viewer to press 3.
        HowTo.NUMBERS -> listOf(
            Step(
                "Your favourites are numbered",
                listOf(
                    "In **Live TV**, hold **OK** on a channel and pick **Add to favourites**.",
                    "Your favourites are channels 1, 2, 3 and on, in your order.",
                ),
                "Hold OK · Add to favourites",
                Scene.FAVOURITES,
                "Live TV › Favourites",
                lit = setOf(RemoteKey.OK),
                hold = RemoteKey.OK,
            ),
            Step(
                "Press its number while you watch",
                listOf(
                    "In the Live TV player, press **3** for your third favourite: up to three digits.",
                    "It switches a moment after the last digit, or press **OK**.",
                ),
                "3 · then OK",
                Scene.NUMBERS,
                "On any remote with number keys",
                lit = setOf(RemoteKey.OK),
            ),
            Step(
                "Put them in your order",
                listOf(
                    "In **Live TV › Favourites**, hold **OK** on one to move it up, down or to the top.",
                    "Its number moves with it.",
                ),
                "Hold OK · Move to top",
                Scene.REORDER,
                "Live TV › Favourites",
                lit = setOf(RemoteKey.OK),
                hold = RemoteKey.OK,
            ),
        )

        // Only the first and third steps light a key; the middle step, which describes what a
        // hidden score looks like, lights none. The kick-off step holds OK. Its body says the hide
        // holds "whatever Scores says", which is wording only; no setting is read here.
        HowTo.SPOILERS -> listOf(
            Step(
                "Choose whose scores to hide",
                listOf(
                    "In **Settings › Sports**, **Scores** has three choices: Shown, Hidden for my teams, Hidden for all games.",
                    "**OK** moves it on.",
                ),
                "Settings › Sports › Scores",
                Scene.SCORES,
                "Settings › Sports",
                lit = setOf(RemoteKey.OK),
            ),
            Step(
                "Hidden means hidden",
                listOf(
                    "A hidden score shows as a dash on the cards, on walls and in Channel Hopper.",
                    "Channel Hopper's score, red-zone and close-game notes are skipped for those games.",
                ),
                "Scores hidden",
                Scene.HIDDEN,
                "Sports, walls and Channel Hopper",
            ),
            Step(
                "From kick-off stays spoiler-free",
                listOf("Hold **OK** on a game and pick **Watch from kick-off**: its score stays hidden while you catch up, whatever Scores says."),
                "Hold OK · Watch from kick-off",
                Scene.KICKOFF,
                "Games your provider keeps a recording of",
                lit = setOf(RemoteKey.OK),
                hold = RemoteKey.OK,
            ),
        )

        // The first two steps light the keys their bodies name: OK for the settings step, and Down
        // plus OK for the subtitle sheet. The last step lights nothing, because it points at a row
        // in Movies and Shows rather than at a key press.
        HowTo.TRANSLATE -> listOf(
            Step(
                "Download your language",
                listOf(
                    "In **Settings › Subtitles & audio**, open **Languages on this TV** and pick your language.",
                    "It downloads once and stays on this TV.",
                ),
                "Settings › Subtitles & audio",
                Scene.SUBS_SETTINGS,
                "Settings › Subtitles & audio",
                lit = setOf(RemoteKey.OK),
            ),
            Step(
                "Pick it in the player",
                listOf(
                    "Playing a movie or show, press **Down** to the **Subtitles** line and **OK**, then pick your language (translated).",
                    "It's translated on this TV from the English subtitles.",
                ),
                "[down] Subtitles · OK",
                Scene.SUBS_SHEET,
                "Movies and Shows",
                lit = setOf(RemoteKey.DOWN, RemoteKey.OK),
            ),
            Step(
                "Find titles that work",
                listOf("**Movies** and **Shows** get a **Watch in** row for your language: titles checked to have English subtitles to translate."),
                "Watch in your language",
                Scene.WATCH_IN,
                "Movies and Shows, near the top",
            ),
        )
    }
}
