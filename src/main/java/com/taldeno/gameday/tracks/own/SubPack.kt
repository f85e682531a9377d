/*
 * Sorts subtitle files onto a film or onto a show's episodes, then turns the outcome into text for
 * the user. plan routes each Read straight onto the film or through place, keeps only the newest
 * file per stream and language, and returns the rest as older. headline, notice and lines then
 * word a Plan, the Left counts and a dropped count. The types only carry data, and no state is
 * kept between calls.
 */
package com.taldeno.gameday.tracks.own

import com.taldeno.gameday.tracks.Languages

/**
 * Files → subtitles. Some go onto a film, some onto episodes.
 *
 * Each file becomes a [Placed] or an unplaced [Read], gathered in a [Plan].
 */
object SubPack {

    /** Where a file belongs, and why that's only a guess if it is. */
    class Placed(
        val read: Read,
        val film: FilmKey,
        /** null for a film. */
        val episode: EpisodeRef?,
        /** The file covers more than one episode. */
        val guess: Boolean = false,
    )

    /**
     * order breaks ties in plan when two files share the same modified time; the higher order
     * wins.
     */
    class Read(val from: Incoming, val ok: OwnSubsUpload.Result.Ok, val order: Int = 0) {
        val name get() = ok.name
    }

    class Plan(
        val placed: List<Placed>,
        /** In a language that already has a kept file for the same episode. */
        val older: List<Placed>,
        val unplaced: List<Read>,
    )

    /** Files worth telling the user about were dropped before looking. */
    class Left(val notSubtitles: Int = 0, val tooBig: Int = 0, val empty: Int = 0) {
        val total: Int get() = notSubtitles + tooBig + empty
        /**
         * Adds the counts field by field, so counts from several batches can be summed into one
         * Left.
         */
        operator fun plus(o: Left) =
            Left(notSubtitles + o.notSubtitles, tooBig + o.tooBig, empty + o.empty)
    }

    /**
     * For a Show, a read that place can't settle goes to unplaced. alone is true only when exactly
     * one read came in.
     */
    fun plan(reads: List<Read>, target: SubsTarget): Plan {
        val placed = ArrayList<Placed>()
        val unplaced = ArrayList<Read>()
        when (target) {
            is SubsTarget.Film -> reads.forEach { placed += Placed(it, target.film, null) }
            is SubsTarget.Show -> reads.forEach { r ->
                // A lone file with no episode in its name goes to what is playing.
                place(r, target, alone = reads.size == 1)?.let { placed += it }
                    ?: unplaced.add(r)
            }
        }

        // Only the newest file for the same episode in the same language
        // goes to the TV.
        val kept = ArrayList<Placed>()
        val older = ArrayList<Placed>()
        // The key is stream plus language. For a Film target every read shares one stream, so only
        // language splits the groups. Example: two English files for one episode, modified at 10
        // and 12, keep the one at 12.
        for ((_, group) in placed.groupBy { it.film.stream to it.read.ok.lang }) {
            val newest = group.maxWith(compareBy({ it.read.from.modified }, { it.read.order }))
            kept += newest
            group.forEach { if (it !== newest) older += it }
        }
        // The filter keeps the input order. Membership is by identity, since Placed defines no
        // equals.
        return Plan(placed.filter { it in kept }, older, unplaced)
    }

    /**
     * Returns null when the read can't be tied to an episode, so plan marks it unplaced.
     */
    fun place(r: Read, target: SubsTarget.Show, alone: Boolean): Placed? {
        val ep = SubNames.episode(r.from.name)
        if (ep == null) {
            val film = target.playing
            // A name with no episode counts only for a lone file while something is playing. ref
            // stays null if no episode's "e:" id matches the playing stream.
            if (alone && film != null) {
                val ref = target.show.episodes.find { "e:${it.id}" == film.stream }
                return Placed(r, film, ref)
            }
            return null
        }
        // Season falls back in this order: the file name, the folder names, the target's season,
        // then the show's only season. With none of these, the file stays unplaced.
        val season = ep.season ?: SubNames.season(r.from.folders)
            ?: target.season ?: target.show.seasons.singleOrNull() ?: return null
        val ref = target.show.find(season, ep.episode) ?: return null
        // ep.more marks a file that spans several episodes, so the placement is flagged as a
        // guess.
        return Placed(r, target.show.film(ref), ref, guess = ep.more)
    }

    // ---- Words ----

    /** The heading naming what was added. */
    fun headline(target: SubsTarget, placed: List<Placed>): String? {
        if (placed.isEmpty()) return null
        val lang = langs(placed.map { it.read.ok.lang })
        return when (target) {
            is SubsTarget.Film -> if (placed.size == 1) "$lang on your TV" else "$lang for ${target.name}"
            else -> {
                // Entries with a null episode drop out, and duplicate ids collapse, so two
                // languages for one episode still count as one episode.
                val episodes = placed.mapNotNull { it.episode }.distinctBy { it.id }
                val one = episodes.singleOrNull()
                when {
                    one != null -> "$lang for ${target.name} ${episodeCode(one.season, one.number)}"
                    else -> {
                        // Example: S1 E2 and S2 E1 give "... for 2 episodes of Name, Seasons 1 and
                        // 2".
                        val seasons = seasons(episodes.map { it.season })
                        "$lang for ${episodes.size} episodes of ${target.name}, $seasons"
                    }
                }
            }
        }
    }

    /** A short notice of what was added. */
    fun notice(target: SubsTarget, placed: List<Placed>): String? {
        if (placed.isEmpty()) return null
        val lang = langs(placed.map { it.read.ok.lang })
        if (target !is SubsTarget.Show) return "From Phone Buddy: $lang added"
        val episodes = placed.mapNotNull { it.episode }.distinctBy { it.id }
        val one = episodes.singleOrNull()
        return when {
            // Naming the episode the viewer is already watching adds nothing, so that case gets
            // the plain wording.
            episodes.isEmpty() || (one != null && "e:${one.id}" == target.playing?.stream) ->
                "From Phone Buddy: $lang added"
            one != null -> "From Phone Buddy: $lang for ${episodeCode(one.season, one.number)}"
            else -> "From Phone Buddy: $lang for ${episodes.size} episodes"
        }
    }

    /** Lines explaining what happened to the files. */
    fun lines(plan: Plan, left: Left, dropped: Int): List<String> {
        val l = ArrayList<String>()
        if (plan.unplaced.isNotEmpty()) {
            val n = plan.unplaced.size
            val tail = if (n == 1) "Pick its episode below." else "Pick their episodes below."
            // Example: 3 placed and 2 unplaced give "3 matched, 2 couldn't be placed. Pick their
            // episodes below."
            l += if (plan.placed.isNotEmpty()) "${plan.placed.size} matched, $n couldn't be placed. $tail"
            else "${files(n).replaceFirstChar { it.uppercase() }} couldn't be placed. $tail"
        }
        plan.placed.filter { it.guess }.forEach { p ->
            val ep = p.episode ?: return@forEach
            l += "${episodeCode(ep.season, ep.number)} is a guess: that file covers more than one episode."
        }
        plan.older.groupBy { it.film.stream }.forEach { (_, group) ->
            val ep = group.first().episode
            val what = if (ep != null) episodeCode(ep.season, ep.number) else "This film"
            // older holds only the files that were set aside, so the +1 counts the kept newest
            // file. Two older copies give "had 3 files".
            l += "$what had ${group.size + 1} files in one language: the newest was kept."
        }
        if (left.notSubtitles > 0) l += if (left.notSubtitles == 1) "1 file wasn't subtitles, so it was left out."
        else "${left.notSubtitles} files weren't subtitles, so they were left out."
        if (left.tooBig > 0) l += "${files(left.tooBig).replaceFirstChar { it.uppercase() }} over 2 MB ${if (left.tooBig == 1) "was" else "were"} left out."
        if (left.empty > 0) l += "${files(left.empty).replaceFirstChar { it.uppercase() }} had nothing in ${if (left.empty == 1) "it" else "them"}."
        if (dropped > 0) l += "To make room, ${if (dropped == 1) "the oldest subtitle file" else "$dropped of the oldest subtitle files"} came off your TV."
        return l
    }

    private fun files(n: Int) = if (n == 1) "1 file" else "$n files"

    fun langs(codes: List<String?>): String {
        // Duplicates are removed first, then codes that Languages.name can't name are skipped. If
        // no names remain, the generic wording is used.
        val names = codes.distinct().mapNotNull { Languages.name(it) }
        return if (names.isEmpty()) "Your subtitles" else "${list(names)} subtitles"
    }

    fun seasons(seasons: List<Int>): String {
        val s = seasons.distinct().sorted()
        return if (s.size == 1) "Season ${s.first()}" else "Seasons ${list(s.map { it.toString() })}"
    }

    /**
     * ["A", "B", "C"] becomes "A, B and C". A single item stands alone, and an empty list gives an
     * empty string.
     */
    private fun list(items: List<String>): String =
        if (items.size <= 1) items.joinToString()
        else items.dropLast(1).joinToString(", ") + " and " + items.last()
}

/**
 * episodeCode(2, 5) gives "S2 E5".
 */
fun episodeCode(season: Int, number: Int): String = "S$season E$number"
