package com.taldeno.gameday.tracks.own

import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Your own subtitles: the files you send from your phone (or a zip of them), kept in
 * [store], and the one drawn over the open film.
 *
 * One file is on at a time.
 *
 * Concurrency: every method that changes the file set, the selection or the remembered
 * offsets runs under the one monitor, so whichever write lands second sees the first.
 */
class OwnSubsDesk(
    private val store: OwnSubsStore,
    private val log: (String) -> Unit = {},
    private val random: SecureRandom = SecureRandom(),
) {
    /** Why the selection last changed. */
    enum class Why { OPEN, MENU, PHONE, REMOVED }

    data class State(
        val film: FilmKey? = null,
        /** The open film's own files. Separate from [targetFiles]: the page can be open
         * on one show while another film is playing. */
        val files: List<OwnSub> = emptyList(),
        val on: OwnSub? = null,
        val cues: List<OwnCue> = emptyList(),
        val why: Why = Why.OPEN,
        /** How many sends have landed files this session. */
        val added: Int = 0,
        /** How many nudges the phone has taken this session. */
        val nudged: Int = 0,
        /** What the file page judges, resolved from the open film, show and page. */
        val target: SubsTarget? = null,
        val targetFiles: List<OwnSub> = emptyList(),
        /** Files from a show send that couldn't be placed on an episode, held in memory
         * until placed by hand or dropped. */
        val waiting: List<Waiting> = emptyList(),
        /** The notice of the last landing (""). */
        val notice: String = "",
        /** Language of the first file that last landed. */
        val sentLang: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** Whoever last opened a film. Only their close clears it. */
    private var owner: Any? = null

    /** The show the device has open, or null for a film. */
    private var show: ShowKey? = null

    /** The open file page and whoever opened it. Only that owner's close clears it. */
    private var pageOwner: Any? = null
    private var page: SubsTarget? = null

    /**
     * Open a film and hand over its files. Returns them for the caller's render.
     *
     * [show] is passed when the film is an episode of a show.
     */
    @Synchronized fun open(owner: Any, film: FilmKey, show: ShowKey? = null): List<OwnSub> {
        this.owner = owner
        this.show = show
        val files = store.forFilm(film)
        val s = _state.value
        // Starts from a fresh State so the last film's selection, cues and files do not carry
        // over. The session counters, the waiting files and the last notice are kept.
        _state.value = retarget(State(film = film, files = files, added = s.added, nudged = s.nudged,
            waiting = s.waiting, notice = s.notice, sentLang = s.sentLang))
        if (files.isNotEmpty()) {
            log("film opened with ${files.size} file(s): ${files.joinToString { "${it.lang ?: "?"} ${OwnTiming.short(it.offsetMs)}" }}")
        }
        return files
    }

    /** Close a film. Only the device that opened it may clear it. */
    @Synchronized fun close(owner: Any) {
        // Compared by identity, so a second device that opened another film later is not cleared
        // by the first device closing.
        if (this.owner !== owner) return
        this.owner = null
        show = null
        val s = _state.value
        // Also goes through retarget, so the page target still resolves when only the page is
        // open.
        _state.value = retarget(State(added = s.added, nudged = s.nudged,
            waiting = s.waiting, notice = s.notice, sentLang = s.sentLang))
    }

    /** Open the file page on a target. */
    @Synchronized fun openPage(owner: Any, target: SubsTarget) {
        pageOwner = owner
        page = target
        _state.value = retarget(_state.value)
    }

    @Synchronized fun closePage(owner: Any) {
        // Same identity rule as close: only the opener of the page can close it.
        if (pageOwner !== owner) return
        pageOwner = null
        page = null
        _state.value = retarget(_state.value)
    }

    /** Recompute the target and its files. */
    private fun retarget(s: State): State {
        val t = SubsTarget.of(s.film, show, page)
        return s.copy(target = t, targetFiles = filesOf(t))
    }

    private fun filesOf(t: SubsTarget?): List<OwnSub> = when (t) {
        null -> emptyList()
        is SubsTarget.Film -> store.forFilm(t.film)
        is SubsTarget.Show -> store.forShow(t.show)
    }

    /** Warm the shelf so the first open does not wait on the disk. */
    fun warm() { store.all() }

    /**
     * Turn a file on (or off, with null). Returns false when [id] names a file this
     * film does not hold, or one that does not parse; then the screen keeps what it had.
     */
    @Synchronized fun use(id: String?, why: Why): Boolean {
        val s = _state.value
        if (id == null) {
            if (s.on != null) log("off (${why.name.lowercase()})")
            _state.value = s.copy(on = null, cues = emptyList(), why = why)
            return true
        }
        // Only the open film's own files can be turned on, not the page's files.
        val sub = s.files.find { it.id == id } ?: return false
        // Already on, so only the reason changes. This skips a re-parse and a touch.
        if (s.on?.id == id) {
            _state.value = s.copy(why = why)
            return true
        }
        // Parsed before touch and before the state changes, so a file that no longer parses
        // changes nothing.
        val cues = load(sub) ?: return false
        store.touch(id)
        _state.value = s.copy(on = sub, cues = cues, why = why)
        log("applied lang=${sub.lang ?: "?"} cues=${cues.size} offset=${OwnTiming.short(sub.offsetMs)} (${why.name.lowercase()})")
        return true
    }

    /**
     * Move a file's remembered timing. Null [id] means the file that is on. Returns the
     * moved file, or null when there is none.
     */
    @Synchronized fun nudge(id: String?, deltaMs: Long, why: Why): OwnSub? {
        val s = _state.value
        // An explicit id takes precedence over the file that is on. With neither, there is nothing
        // to move.
        val target = id ?: s.on?.id ?: return null
        val sub = s.files.find { it.id == target } ?: return null
        val kept = store.move(target, OwnTiming.nudge(sub.offsetMs, deltaMs)) ?: return null
        val updated = kept.sub
        // Every copy of the file in the state is swapped, so on and files keep holding the same
        // instance.
        val files = s.files.map { if (it.id == target) updated else it }
        val on = if (s.on?.id == target) updated else s.on
        _state.value = s.copy(
            files = files, on = on,
            nudged = if (why == Why.PHONE) s.nudged + 1 else s.nudged,
            targetFiles = filesOf(s.target))
        log("offset ${OwnTiming.short(updated.offsetMs)} lang=${updated.lang ?: "?"} carried=${kept.carried} (${why.name.lowercase()})")
        return updated
    }

    fun followers(sub: OwnSub): Int = store.followers(sub)

    /**
     * Drop a file. When it was the one on, the screen goes clean.
     *
     * The file may be one of the open film's or one of the page's.
     */
    @Synchronized fun remove(id: String, why: Why): Boolean {
        val s = _state.value
        // The page's files are searched as well, so a file of a show that is not playing can still
        // be dropped.
        val sub = s.files.find { it.id == id } ?: s.targetFiles.find { it.id == id } ?: return false
        store.remove(id)
        dropped(setOf(id))
        log("removed lang=${sub.lang ?: "?"} (${why.name.lowercase()})")
        return true
    }

    /**
     * Drop the page's show's files for one season and language. Returns how many went;
     * 0 when the page has no show.
     */
    @Synchronized fun removeSeason(season: Int, lang: String?, why: Why): Int {
        val show = (_state.value.target as? SubsTarget.Show)?.show ?: return 0
        // A null lang matches only files with no language.
        val ids = store.forShow(show)
            .filter { it.season == season && it.lang == lang }
            .map { it.id }.toSet()
        val n = store.removeAll(ids)
        // When nothing was removed, the state is left alone.
        if (n > 0) dropped(ids)
        log("removed season files=$n lang=${lang ?: "?"} (${why.name.lowercase()})")
        return n
    }

    private fun dropped(ids: Set<String>) {
        val s = _state.value
        // A null on gives false, because a null id is never in ids.
        val turningOff = s.on?.id in ids
        _state.value = s.copy(
            files = s.files.filter { it.id !in ids },
            on = if (turningOff) null else s.on,
            cues = if (turningOff) emptyList() else s.cues,
            why = if (turningOff) Why.REMOVED else s.why,
            targetFiles = filesOf(s.target))
    }

    /** What [add] did with one file. The text is never logged. */
    sealed interface Added {
        data class Ok(val sub: OwnSub) : Added
        data class Refused(val code: Int, val why: String) : Added
    }

    @Throws(IOException::class)
    fun add(name: String?, bytes: ByteArray): Added {
        val said = send(listOf(Incoming(name ?: "", bytes)))
        return when (said) {
            is Sent.Refused -> Added.Refused(said.code, said.why)
            is Sent.Done -> {
                val sub = said.subs.firstOrNull()
                // The stored copy is preferred over the one the send returned. The returned one is
                // the fallback.
                if (sub != null) Added.Ok(store.get(sub.id) ?: sub)
                else Added.Refused(409, said.lines.firstOrNull() ?: NOT_PLACED)
            }
        }
    }

    /**
     * What a whole send did: [said] is one summary; [lines] is the account underneath it.
     * [placed] and [subs] are aligned, and [waiting] counts the files that couldn't be
     * placed.
     */
    sealed interface Sent {
        data class Done(
            val said: String?,
            val lines: List<String>,
            val placed: List<SubPack.Placed>,
            val subs: List<OwnSub>,
            val waiting: Int,
        ) : Sent
        data class Refused(val code: Int, val why: String) : Sent
    }

    /**
     * Receive subtitle files and zips of them, place each on the target, and keep what
     * was placed. Files of a show that can't be placed wait to be placed by hand.
     */
    @Throws(IOException::class)
    fun send(files: List<Incoming>): Sent {
        // A quick early refusal. The check is repeated under the monitor.
        if (_state.value.target == null) return Sent.Refused(409, NOTHING_PLAYING)
        // A zip unpacks into its subtitles; anything else goes through whole.
        val incoming = mutableListOf<Incoming>()
        // Counts of what was left out, for the summary lines.
        var zippedOut = SubPack.Left()
        var zipRefused: Sent.Refused? = null
        for (f in files) {
            if (!SubZip.isZip(f.name)) { incoming.add(f); continue }
            when (val z = SubZip.read(f.bytes)) {
                is SubZip.Result.Refused -> {
                    log("zip refused size=${f.bytes.size} (${z.code})")
                    zipRefused = Sent.Refused(z.code, z.why)
                }
                is SubZip.Result.Ok -> {
                    log("zip size=${f.bytes.size} subtitles=${z.files.size} other=${z.skipped} over2mb=${z.tooBig}")
                    // The archive's own name leads each entry's folders.
                    val source = f.name.substringBeforeLast('.')
                    for (e in z.files) incoming.add(
                        Incoming(e.name, e.bytes, e.modified, listOf(source) + e.folders))
                    zippedOut += SubPack.Left(tooBig = z.tooBig)
                }
            }
        }
        val reads = mutableListOf<SubPack.Read>()
        for ((i, f) in incoming.withIndex()) {
            when (val r = OwnSubsUpload.read(f.name, f.bytes)) {
                is OwnSubsUpload.Result.Ok -> reads.add(SubPack.Read(f, r, i))
                is OwnSubsUpload.Result.Refused -> {
                    log("file refused size=${f.bytes.size} (${r.code})")
                    // The first refusal is kept for a send of a single file.
                    if (zipRefused == null) zipRefused = Sent.Refused(r.code, r.why)
                    // Counted by reason, so the summary can say what was left out.
                    zippedOut += when (r.why) {
                        "That file is over 2 MB. Subtitle files are much smaller: is it the right one?" -> SubPack.Left(tooBig = 1)
                        "That file is empty." -> SubPack.Left(empty = 1)
                        else -> SubPack.Left(notSubtitles = 1)
                    }
                }
            }
        }
        // A single file or zip that was refused keeps its own code and message. A larger send with
        // nothing usable gets the general message instead.
        if (reads.isEmpty()) return if (files.size == 1 && zipRefused != null) zipRefused
            else Sent.Refused(400, NONE_USABLE)
        // Reading and unpacking run outside the monitor, so a large send does not block use, nudge
        // or open. The state is read again here, and the target is checked again, because a close
        // may have landed in between.
        return synchronized(this) {
            val on = _state.value
            // The target may have gone null since the check at the top, if the film was closed
            // while the files were being read.
            val target = on.target ?: return@synchronized Sent.Refused(409, NOTHING_PLAYING)
            val plan = SubPack.plan(reads, target)
            val kept = if (plan.placed.isNotEmpty())
                // The file that is on is exempt from being cleared to make room.
                store.addAll(plan.placed.map { it.film to it.read.ok }, keep = setOfNotNull(on.on?.id))
            else null
            // zip pairs each placed file with its kept sub and stops at the shorter list. When
            // nothing was kept, no lines are logged.
            for ((p, sub) in plan.placed.zip(kept?.subs ?: emptyList())) {
                log("file received size=${p.read.from.bytes.size} encoding=${p.read.ok.encoding} " +
                    "format=${sub.format} cues=${sub.cues} lang=${sub.lang ?: "?"}" +
                    (if (sub.episode.isNotEmpty()) " ep=${sub.episode}" else "") +
                    (if (p.guess) " guess" else ""))
            }
            if (plan.older.isNotEmpty()) log("older doubles left out: ${plan.older.size}")
            if (kept != null && kept.dropped > 0) log("room made: ${kept.dropped} older file(s) removed")
            // With no files kept, the waiting files still get a pack id that they can be placed
            // under later.
            val pack = kept?.pack ?: newId()
            // Only a show target holds files that couldn't be placed.
            val waiting = (target as? SubsTarget.Show)?.let { t ->
                val arrived = plan.unplaced.map { Waiting(newId(), it, t.show, pack) }
                trimWaiting(on.waiting + arrived)
            } ?: on.waiting
            if (plan.unplaced.isNotEmpty()) log("couldn't place ${plan.unplaced.size} file(s)")
            val landed = landed(on.copy(waiting = waiting), kept?.subs.orEmpty(),
                SubPack.notice(target, plan.placed))
            _state.value = landed
            Sent.Done(SubPack.headline(target, plan.placed), SubPack.lines(plan, zippedOut,
                kept?.dropped ?: 0), plan.placed, kept?.subs.orEmpty(), plan.unplaced.size)
        }
    }

    /**
     * Refresh the files after [landing] and turn on the first landed file that fits the
     * open film, preferring the language that is on.
     */
    private fun landed(s: State, landing: List<OwnSub>, notice: String?): State {
        if (landing.isEmpty()) return s
        val film = s.film
        // Only landed files that fit the open film may be turned on. Files landed only for the
        // page stay off.
        val mine = if (film == null) emptyList() else landing.filter { it.fits(film) }
        // The language already on wins. Otherwise the first that fits is used.
        val sub = mine.firstOrNull { it.lang == s.on?.lang } ?: mine.firstOrNull()
        val cues = sub?.let { load(it) }
            ?.also { store.touch(sub.id) }
        // Without a film, files stays empty, because they belong to the open film.
        val files = if (film == null) s.files else store.forFilm(film) ?: s.files
        val next = s.copy(files = files, added = s.added + 1, targetFiles = filesOf(s.target),
            notice = notice ?: s.notice,
            sentLang = landing.first().lang)
        // The switch only happens when the pick is both in the refreshed list and parsed.
        // Otherwise the selection stays as it was.
        val mineNow = sub?.let { picked -> files.firstOrNull { it.id == picked.id } }
        if (mineNow != null && cues != null) {
            // A newly landed file starts with no offset, so 0 s is logged.
            log("applied lang=${mineNow.lang ?: "?"} cues=${cues.size} offset=0 s (phone)")
            return next.copy(on = mineNow, cues = cues, why = Why.PHONE)
        }
        return next
    }

    /**
     * Place one waiting file on an episode by hand. Refused when the file no longer
     * waits or the episode is not in the show's list.
     */
    @Throws(IOException::class)
    @Synchronized fun place(id: String, season: Int, number: Int): Sent {
        val on = _state.value
        val w = on.waiting.firstOrNull { it.id == id }
            ?: return Sent.Refused(409, WAITING_GONE)
        // Checks the episode against the show's list as it was held when the file waited.
        val ref = w.show.find(season, number)
            ?: return Sent.Refused(400, NO_SUCH_EPISODE)
        val placed = SubPack.Placed(w.read, w.show.film(ref), ref)
        // Lands under the pack it arrived with.
        val kept = store.addAll(listOf(placed.film to w.read.ok), w.pack,
            keep = setOfNotNull(on.on?.id))
        log("placed by hand lang=${w.lang ?: "?"} ep=${placed.film.episode}")
        // When nothing is open, the notice uses the season given by hand.
        val target = on.target ?: SubsTarget.Show(w.show, season)
        val landed = landed(on.copy(waiting = on.waiting.filterNot { it.id == id }),
            kept.subs, SubPack.notice(target, listOf(placed)))
        _state.value = landed
        return Sent.Done(SubPack.headline(SubsTarget.Show(w.show, season), listOf(placed)),
            SubPack.lines(SubPack.Plan(listOf(placed), emptyList(), emptyList()),
                SubPack.Left(), kept.dropped),
            listOf(placed), kept.subs, 0)
    }

    /** Turn away one waiting file. */
    @Synchronized fun drop(id: String): Boolean {
        val s = _state.value
        if (s.waiting.none { it.id == id }) return false
        _state.value = s.copy(waiting = s.waiting.filterNot { it.id == id })
        log("dropped a file that couldn't be placed")
        return true
    }

    /** Parse a file back into cues. Null when it no longer parses, so callers skip it. */
    private fun load(sub: OwnSub): List<OwnCue>? {
        val text = store.text(sub.id) ?: return null
        return SubFormats.parse(text)?.cues
    }

    private fun newId(): String {
        val b = ByteArray(6)
        random.nextBytes(b)
        // 6 random bytes give 12 lowercase hex characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * A file that couldn't be placed: its read, the show it was sent for, and the pack
     * it arrived with.
     */
    class Waiting(val id: String, val read: SubPack.Read, val show: ShowKey, val pack: String) {
        val name get() = read.name
        val lang get() = read.ok.lang
    }

    companion object {
        /** Refusal messages. */
        const val NOTHING_PLAYING = "Open a film or show on the TV first"
        const val NONE_USABLE = "None of those are subtitle files. Pick .srt, .vtt, " +
            ".ass, .ssa or .sub files, or a .zip of them."
        const val NOT_PLACED = "Couldn't tell which episode that file is for."
        const val WAITING_GONE = "That file isn't waiting any more. Send it again?"
        const val NO_SUCH_EPISODE = "That episode isn't in the show's list on your TV."

        /** Caps on the files held in memory waiting to be placed; the oldest leave first. */
        const val MAX_WAITING = 60
        /**
         * 8 shl 20 is 8,388,608 characters of subtitle text, counted as String length.
         */
        const val MAX_WAITING_CHARS = 8 shl 20
        internal fun trimWaiting(all: List<Waiting>): List<Waiting> {
            // Newest first until the budget is spent, then back into arrival order.
            var chars = 0L
            // Walks newest to oldest and stops at the first file that would push the running text
            // length past MAX_WAITING_CHARS, then keeps at most MAX_WAITING of those. Because
            // takeWhile stops at the first overflow, one large file also cuts off every older file
            // behind it. Example: sizes 3, 2, 4 MB in arrival order keep only the last two (6 MB);
            // the 3 MB one would make 9 MB. The second reversal restores arrival order.
            return all.asReversed()
                .takeWhile { w -> (chars + w.read.ok.text.length).also { chars = it } <= MAX_WAITING_CHARS }
                .take(MAX_WAITING).asReversed()
        }

    }
}
