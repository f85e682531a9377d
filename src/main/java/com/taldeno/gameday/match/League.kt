/*
 * Declares each followed league with its titles, sport group, kind, ESPN path, home-country codes
 * and the space-padded word lists that stream matching checks, then defines those shared lists at
 * file level. Many lists are built from others with + and -, so editing a shared list changes
 * every league and list built from it. The companion derives a group-sorted default order and a
 * fixed legacy list, and computed properties classify a league by kind, group or identity.
 * FightSlots.fit, for example, drops a UFC stream whose normalised name or category contains any
 * of the league's rejectWords.
 */
package com.taldeno.gameday.match

/**
 * The leagues the app follows. Declaration order is the default order; [name] is the id prefix
 * of a game ("NFL:…") and the key saved in prefs.
 */
enum class League(
    val title: String,
    val short: String,
    val group: SportGroup,
    val kind: Kind,
    /** ESPN site-API path "sport/league"; null where ESPN's scoreboard has no such league. */
    val espnPath: String?,
    val homeCountries: List<String>,
    val tags: List<String>,
    val rejectWords: List<String> = emptyList(),
    val sportWords: List<String> = emptyList(),
    val espnQuery: String = "",
    val homeFirst: Boolean = false,
    val collegiate: Boolean = false,
    val nationalTeams: Boolean = false,
) {
    /**
     * Positional order is title, short, group, kind, espnPath, homeCountries, tags, then
     * rejectWords and sportWords; entries like this one name sportWords and leave rejectWords
     * empty.
     */
    NFL("NFL", "NFL", SportGroup.US, Kind.TEAM, "football/nfl", US, listOf(" nfl "), sportWords = listOf(" football ")),
    NBA("NBA", "NBA", SportGroup.US, Kind.TEAM, "basketball/nba", US, listOf(" nba "), sportWords = listOf(" basketball ")),
    MLB("MLB", "MLB", SportGroup.US, Kind.TEAM, "baseball/mlb", US, listOf(" mlb "), sportWords = listOf(" baseball ")),
    NHL("NHL", "NHL", SportGroup.US, Kind.TEAM, "hockey/nhl", US, listOf(" nhl "), sportWords = listOf(" hockey ")),
    /**
     * espnQuery begins with &, so it only forms a valid query when appended after another
     * parameter; NCAAH leaves it empty.
     */
    NCAAF("College Football", "NCAAF", SportGroup.COLLEGE, Kind.TEAM, "football/college-football", US, listOf(" ncaaf ", " college football "),
        sportWords = listOf(" football "), espnQuery = "&groups=80", collegiate = true),
    NCAAB("College Basketball", "NCAAB", SportGroup.COLLEGE, Kind.TEAM, "basketball/mens-college-basketball", US, listOf(" ncaab ", " college basketball "),
        sportWords = listOf(" basketball "), espnQuery = "&groups=50", collegiate = true),
    NCAAH("College Hockey", "NCAAH", SportGroup.COLLEGE, Kind.TEAM, "hockey/mens-college-hockey", US, listOf(" ncaah ", " college hockey "),
        sportWords = listOf(" hockey "), collegiate = true),
    /**
     * homeFirst is set for EPL, ALEAGUE, AFL, NRL, NBL, every rugby entry and every cricket entry
     * except CRICKET_INTL; all others keep false.
     */
    EPL("Premier League", "EPL", SportGroup.FOOTBALL, Kind.TEAM, "soccer/eng.1", UK, listOf(" premier league ", " epl "),
        sportWords = listOf(" soccer ", " football "), homeFirst = true),
    UCL("Champions League", "UCL", SportGroup.FOOTBALL, Kind.TEAM, "soccer/uefa.champions", EU_FOOTBALL, listOf(" champions league ", " ucl "),
        sportWords = listOf(" soccer ", " football ")),
    LALIGA("LaLiga", "LaLiga", SportGroup.FOOTBALL, Kind.TEAM, "soccer/esp.1", EU_FOOTBALL, listOf(" laliga ", " la liga "),
        sportWords = listOf(" soccer ", " football ")),
    BUNDESLIGA("Bundesliga", "BUN", SportGroup.FOOTBALL, Kind.TEAM, "soccer/ger.1", EU_FOOTBALL, listOf(" bundesliga "),
        sportWords = listOf(" soccer ", " football ")),
    SERIEA("Serie A", "Serie A", SportGroup.FOOTBALL, Kind.TEAM, "soccer/ita.1", EU_FOOTBALL, listOf(" serie a "),
        sportWords = listOf(" soccer ", " football ")),
    MLS("MLS", "MLS", SportGroup.FOOTBALL, Kind.TEAM, "soccer/usa.1", US, listOf(" mls "), sportWords = listOf(" soccer ", " football ")),
    ALEAGUE("A-League", "ALM", SportGroup.FOOTBALL, Kind.TEAM, "soccer/aus.1", AU, listOf(" a league ", " aleague "),
        sportWords = listOf(" soccer ", " football "), homeFirst = true),
    AFL("AFL", "AFL", SportGroup.AUSTRALIAN, Kind.TEAM, "australian-football/afl", AU, listOf(" afl "), sportWords = listOf(" football "), homeFirst = true),
    NRL("NRL", "NRL", SportGroup.AUSTRALIAN, Kind.TEAM, "rugby-league/3", AU, listOf(" nrl "), sportWords = listOf(" rugby "), homeFirst = true),
    NBL("NBL", "NBL", SportGroup.AUSTRALIAN, Kind.TEAM, "basketball/nbl", AU, listOf(" nbl "), sportWords = listOf(" basketball "), homeFirst = true),
    /**
     * Every rugby entry carries the bare " rugby " tag, so a name like " nrl rugby league " would
     * match it; RUGBY_REJECT's " rugby league " and " nrl " turn that away.
     */
    RUGBY_TESTS("Rugby Tests", "Tests", SportGroup.RUGBY, Kind.TEAM, "rugby/289234", UK_RUGBY, listOf(" rugby "), RUGBY_REJECT,
        listOf(" rugby "), homeFirst = true, nationalTeams = true),
    /**
     * nationalTeams is true only here and on RUGBY_TESTS.
     */
    RUGBY_CHAMPIONSHIP("Rugby Championship", "TRC", SportGroup.RUGBY, Kind.TEAM, "rugby/244293", UK_RUGBY, listOf(" rugby championship ", " rugby "),
        RUGBY_REJECT, listOf(" rugby "), homeFirst = true, nationalTeams = true),
    SUPER_RUGBY("Super Rugby", "Super Rugby", SportGroup.RUGBY, Kind.TEAM, "rugby/242041", UK_RUGBY, listOf(" super rugby ", " rugby "),
        RUGBY_REJECT, listOf(" rugby "), homeFirst = true),
    PREM_RUGBY("Premiership Rugby", "Prem", SportGroup.RUGBY, Kind.TEAM, "rugby/267979", UK_RUGBY, listOf(" premiership rugby ", " rugby "),
        RUGBY_REJECT, listOf(" rugby "), homeFirst = true),
    URC("United Rugby Championship", "URC", SportGroup.RUGBY, Kind.TEAM, "rugby/270557", UK_RUGBY, listOf(" urc ", " rugby "),
        RUGBY_REJECT, listOf(" rugby "), homeFirst = true),
    /**
     * espnPath is null for all five cricket entries, as for BOXING, WWE, AEW and WRESTLING. Here
     * the shared CRICKET list serves as both tags and sportWords.
     */
    CRICKET_AUS("Australian Cricket", "Cricket", SportGroup.CRICKET, Kind.TEAM, null, AU, CRICKET, CRICKET_REJECT, CRICKET, homeFirst = true),
    CRICKET_INTL("International Cricket", "Cricket", SportGroup.CRICKET, Kind.TEAM, null, CRICKET_WORLD, CRICKET, CRICKET_REJECT, CRICKET),
    /**
     * CRICKET_REJECT inherits " bbl " from OTHER_LEAGUE_TAGS, so BBL subtracts it; otherwise any
     * stream matched by its own " bbl " tag would also be rejected.
     */
    BBL("Big Bash League", "BBL", SportGroup.CRICKET, Kind.TEAM, null, AU, listOf(" bbl ", " big bash "), CRICKET_REJECT - " bbl ", CRICKET, homeFirst = true),
    /**
     * WBBL keeps " bbl " rejected, which still lets " wbbl " through because " wbbl " does not
     * contain the padded " bbl ".
     */
    WBBL("Women's Big Bash League", "WBBL", SportGroup.CRICKET, Kind.TEAM, null, AU, listOf(" wbbl ", " big bash "), CRICKET_REJECT,
        CRICKET + listOf(" women ", " womens ", " w "), homeFirst = true),
    SHEFFIELD_SHIELD("Sheffield Shield", "Shield", SportGroup.CRICKET, Kind.TEAM, null, AU, listOf(" sheffield shield ", " cricket "),
        CRICKET_REJECT, CRICKET, homeFirst = true),
    /**
     * F1 is the only entry with both rejectWords and sportWords empty.
     */
    F1("Formula 1", "F1", SportGroup.MOTOR, Kind.EVENT, "racing/f1", US, listOf(" f1 ", " formula 1 ")),
    NASCAR("NASCAR", "NASCAR", SportGroup.MOTOR, Kind.EVENT, "racing/nascar-premier", US, listOf(" nascar "), NASCAR_REJECT),
    INDYCAR("IndyCar", "IndyCar", SportGroup.MOTOR, Kind.EVENT, "racing/irl", US, listOf(" indycar ", " indy "), INDYCAR_REJECT),
    /**
     * FightSlots.fit tests UFC_REJECT against both the normalised stream name and its category
     * before any card-number or surname test.
     */
    UFC("UFC", "UFC", SportGroup.FIGHTS, Kind.EVENT, "mma/ufc", US, listOf(" ufc "), UFC_REJECT),
    /**
     * Because BOXING_REJECT holds " ufc " and " mma ", a name such as " ufc boxing " matches the "
     * boxing " tag yet is still rejected here.
     */
    BOXING("Boxing", "Boxing", SportGroup.FIGHTS, Kind.EVENT, null, US, listOf(" boxing "), BOXING_REJECT),
    /**
     * Kind TOURNAMENT makes isEvent true, as for every non-TEAM entry.
     */
    GOLF("Golf", "Golf", SportGroup.TENNIS_GOLF, Kind.TOURNAMENT, "golf/pga", US, listOf(" golf ", " pga "), GOLF_REJECT, listOf(" golf ")),
    ATP("ATP Tennis", "ATP", SportGroup.TENNIS_GOLF, Kind.TOURNAMENT, "tennis/atp", US, listOf(" tennis ", " atp "), TENNIS_REJECT, listOf(" tennis ")),
    /**
     * WTA's sportWords add " women ", " womens " and " w ", the same three markers WBBL adds to
     * CRICKET.
     */
    WTA("WTA Tennis", "WTA", SportGroup.TENNIS_GOLF, Kind.TOURNAMENT, "tennis/wta", US, listOf(" tennis ", " wta "), TENNIS_REJECT,
        listOf(" tennis ", " women ", " womens ", " w ")),
    WWE("WWE", "WWE", SportGroup.WRESTLING, Kind.EVENT, null, US, listOf(" wwe "), WRESTLING_REJECT, listOf(" wrestling ")),
    AEW("AEW", "AEW", SportGroup.WRESTLING, Kind.EVENT, null, US, listOf(" aew "), WRESTLING_REJECT, listOf(" wrestling ")),
    /**
     * All three wrestling entries share WRESTLING_REJECT, whose " ufc ", " mma " and " boxing "
     * mirror the " wwe " and " wrestling " in UFC_REJECT.
     */
    WRESTLING("Wrestling", "Wrestling", SportGroup.WRESTLING, Kind.EVENT, null, US, listOf(" wrestling "), WRESTLING_REJECT, listOf(" wrestling ")),
    ;

    /**
     * TEAM is the only kind for which isEvent is false; EVENT and TOURNAMENT both count as events.
     */
    enum class Kind { TEAM, EVENT, TOURNAMENT }

    /** Fetched undated and shown as event cards. */
    val isEvent: Boolean get() = kind != Kind.TEAM
    /**
     * True for F1, NASCAR and INDYCAR, the three MOTOR entries.
     */
    val isRace: Boolean get() = group == SportGroup.MOTOR
    /**
     * Checked by identity because GOLF shares the TENNIS_GOLF group, so a group test would include
     * it.
     */
    val isTennis: Boolean get() = this == ATP || this == WTA

    /**
     * sortedBy is stable, so leagues in one group keep declaration order; NFL, NBA, MLB and NHL
     * stay in that order inside SportGroup.US. LEGACY is a fixed list of eight and ignores
     * DEFAULT_ORDER.
     */
    companion object {
        /** Grouped by sport, in the order of [SportGroup]. */
        val DEFAULT_ORDER: List<League> = entries.sortedBy { it.group.ordinal }

        /** The leagues of installs made before the league picker. */
        val LEGACY: List<League> = listOf(NFL, NBA, MLB, NHL, NCAAF, NCAAB, EPL, F1)
    }
}

/**
 * Two-letter country codes used as homeCountries, each in its own order; besides US-based leagues,
 * every motor, fight, tennis, golf and wrestling entry uses this list.
 */
internal val US = listOf("US", "CA", "UK")

/**
 * Used only by EPL.
 */
internal val UK = listOf("UK", "US", "IE", "CA")

/**
 * Used by ALEAGUE, AFL, NRL, NBL, CRICKET_AUS, BBL, WBBL and SHEFFIELD_SHIELD.
 */
internal val AU = listOf("AU", "NZ", "UK", "US")

/**
 * Used by UCL, LALIGA, BUNDESLIGA and SERIEA.
 */
internal val EU_FOOTBALL = listOf("AU", "UK", "US", "IE")

// Word lists are padded with spaces so they only match whole words in normalised text.
internal val OTHER_LEAGUE_TAGS = listOf(" afl ", " nrl ", " nbl ", " bbl ", " cricket ")

/**
 * Starts from OTHER_LEAGUE_TAGS, so rugby streams naming " afl ", " nbl ", " bbl " or " cricket "
 * are rejected as well; all five rugby entries share it.
 */
internal val RUGBY_REJECT = OTHER_LEAGUE_TAGS + listOf(" rugby league ", " sevens ", " svns ", " u20 ", " u20s ", " wxv ", " aupiki ", " super w ")

/**
 * Home-country codes shared by all five rugby entries.
 */
internal val UK_RUGBY = listOf("UK", "IE", "AU", "NZ")

/**
 * Removing " cricket " from OTHER_LEAGUE_TAGS keeps cricket streams from being rejected by their
 * own sport word, leaving " afl ", " nrl ", " nbl " and " bbl " ahead of the words added here.
 * Kotlin's list minus drops every occurrence of the element.
 */
internal val CRICKET_REJECT = (OTHER_LEAGUE_TAGS - " cricket ") + listOf(" champs ", " legends ", " masters ", " u19 ", " u19s ", " under 19 ", " a league ", " origin ", " highlights ", " replay ")

/**
 * Serves as sportWords for every cricket entry, with WBBL appending women markers, and as tags for
 * CRICKET_AUS and CRICKET_INTL.
 */
internal val CRICKET = listOf(" cricket ")

/**
 * Used only by CRICKET_INTL.
 */
internal val CRICKET_WORLD = listOf("UK", "AU", "US", "NZ")

/**
 * A match on any one of these words rejects the stream outright, unlike FightSlots' language
 * words, which only subtract OTHER_LANGUAGE_PENALTY from the score.
 */
internal val UFC_REJECT =
    listOf(
        " press conference ",
        " press conf ",
        " presser ",
        " weigh in ",
        " weigh ins ",
        " weighin ",
        " weighins ",
        " pesee ",
        " pesaje ",
        " preview ",
        " countdown ",
        " replay ",
        " highlights ",
        " post fight ",
        " embedded ",
        " bjj ",
        " jiu jitsu ",
        " contender series ",
        " dwcs ",
        " wwe ",
        " aew ",
        " wrestling ",
        " tna ",
    )

/**
 * Built from UFC_REJECT minus " contender series " and " dwcs ", then the added words, so a change
 * to UFC_REJECT also reaches boxing.
 */
internal val BOXING_REJECT =
    (UFC_REJECT - listOf(" contender series ", " dwcs ")) +
        listOf(
            " pesagem ",
            " pk ",
            " pressekonferenz ",
            " conference de presse ",
            " rueda de prensa ",
            " conferencia ",
            " face off ",
            " faceoff ",
            " open workout ",
            " open workouts ",
            " workouts ",
            " media day ",
            " arrivals ",
            " build up ",
            " full event ",
            " best of ",
            " classics ",
            " ufc ",
            " mma ",
            " bkfc ",
            " bare knuckle ",
            " muay thai ",
            " kickboxing ",
            " kick boxing ",
            " pfl ",
            " bellator ",
            " one championship ",
            " glory ",
        )

/**
 * Shared by WWE, AEW and WRESTLING; unlike most lists here it is public rather than internal.
 */
val WRESTLING_REJECT =
    listOf(
        " replay ",
        " replays ",
        " highlights ",
        " classic ",
        " classics ",
        " best of ",
        " rewind ",
        " recap ",
        " flashback ",
        " vault ",
        " legends ",
        " documentary ",
        " unreal ",
        " biography ",
        " 24 7 ",
        " preview ",
        " countdown ",
        " kickoff ",
        " kick off ",
        " pre show ",
        " preshow ",
        " post show ",
        " postshow ",
        " zero hour ",
        " buy in ",
        " talk ",
        " lowdown ",
        " the bump ",
        " reaction ",
        " review ",
        " press conference ",
        " press conf ",
        " presser ",
        " media day ",
        " weigh in ",
        " flowrestling ",
        " flo wrestling ",
        " ncaa ",
        " college ",
        " high school ",
        " freestyle ",
        " greco ",
        " folkstyle ",
        " uww ",
        " olympic ",
        " veterans ",
        " mat ",
        " wrestle offs ",
        " arm wrestling ",
        " armwrestling ",
        " sumo ",
        " red bull ",
        " indy nxt ",
        " indycar ",
        " lady dynamite ",
        " ufc ",
        " mma ",
        " boxing ",
        " bkfc ",
    )

/**
 * GOLF is its only user; women's, senior, amateur and college golf are turned away by word along
 * with replays and previews.
 */
internal val GOLF_REJECT =
    listOf(
        " liv ",
        " lpga ",
        " ladies ",
        " women ",
        " womens ",
        " korn ferry ",
        " champions tour ",
        " senior ",
        " seniors ",
        " amateur ",
        " college ",
        " replay ",
        " replays ",
        " highlights ",
        " preview ",
    )

/**
 * ATP and WTA both tag " tennis ", which a name like " world table tennis " also contains, so "
 * table tennis " and the other racket sports are listed here.
 */
internal val TENNIS_REJECT =
    listOf(
        " table tennis ",
        " bordtennis ",
        " tischtennis ",
        " padel ",
        " pickleball ",
        " badminton ",
        " squash ",
        " mltt ",
        " wtt ",
        " college ",
        " ncaa ",
        " itf ",
        " junior ",
        " juniors ",
        " legends ",
        " replay ",
        " replays ",
        " highlights ",
        " preview ",
    )

/**
 * Holds the rival motor tags " f1 ", " formula 1 " and " indycar ", so a stream naming another
 * series is rejected for NASCAR.
 */
internal val NASCAR_REJECT =
    listOf(
        " xfinity ",
        " oreilly ",
        " truck ",
        " trucks ",
        " whelen ",
        " modified ",
        " youth ",
        " weekly racing ",
        " arca ",
        " late model ",
        " replay ",
        " highlights ",
        " classic ",
        " classics ",
        " preview ",
        " f1 ",
        " formula 1 ",
        " indycar ",
    )

/**
 * INDYCAR's bare " indy " tag also matches " indy nxt ", which is why that phrase and " nxt " are
 * listed here.
 */
internal val INDYCAR_REJECT =
    listOf(
        " indy nxt ",
        " nxt ",
        " replay ",
        " highlights ",
        " preview ",
        " nascar ",
        " f1 ",
        " formula 1 ",
    )

/**
 * Not the union of the leagues' sportWords: entries such as " volleyball ", " lacrosse " and "
 * swimming " appear in no league's list.
 */
val SPORT_WORDS =
    listOf(
        " soccer ",
        " football ",
        " volleyball ",
        " basketball ",
        " hockey ",
        " field ",
        " baseball ",
        " softball ",
        " lacrosse ",
        " wrestling ",
        " tennis ",
        " golf ",
        " rugby ",
        " cricket ",
        " swimming ",
        " wnba ",
        " wbb ",
        " women ",
        " womens ",
        " w ",
    )
