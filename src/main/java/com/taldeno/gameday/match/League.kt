package com.taldeno.gameday.match

/**
 * Country codes in preference order; the first one is the home market.
 */
internal val US = listOf("US", "CA", "UK")

internal val UK = listOf("UK", "US", "IE", "CA")

internal val AU = listOf("AU", "NZ", "UK", "US")

/**
 * Same codes as AU in a different order, led by AU.
 */
internal val EU_FOOTBALL = listOf("AU", "UK", "US", "IE")

// Word lists are padded with spaces so they only match whole words in normalised text.
internal val OTHER_LEAGUE_TAGS = listOf(" afl ", " nrl ", " nbl ", " bbl ", " cricket ")

/**
 * Adds rugby league, sevens and age-grade names to the other-league tags.
 */
internal val RUGBY_REJECT = OTHER_LEAGUE_TAGS + listOf(" rugby league ", " sevens ", " svns ", " u20 ", " u20s ", " wxv ", " aupiki ", " super w ")

internal val UK_RUGBY = listOf("UK", "IE", "AU", "NZ")

/**
 * " cricket " is taken out, as cricket streams must not reject their own sport.
 */
internal val CRICKET_REJECT = (OTHER_LEAGUE_TAGS - " cricket ") + listOf(" champs ", " legends ", " masters ", " u19 ", " u19s ", " under 19 ", " a league ", " origin ", " highlights ", " replay ")

internal val CRICKET = listOf(" cricket ")

internal val CRICKET_WORLD = listOf("UK", "AU", "US", "NZ")

/**
 * Checked against the stream and category names in FightSlots.fit before any scoring.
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
 * Keeps the UFC list but drops contender series, then rejects MMA and other fight sports by name.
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
 * Public, unlike the other reject lists.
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
 * Women's and senior tours are rejected, so only the men's main tour matches.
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
 * Other racquet games are rejected so " tennis " within " table tennis " cannot match.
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
 * Lower series are rejected as well as other racing series.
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
 * " nxt " covers the feeder series spelled without " indy ".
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
 * " w " matches a lone letter W, as in a women's team name.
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
