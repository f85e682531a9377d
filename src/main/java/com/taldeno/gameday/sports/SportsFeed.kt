package com.taldeno.gameday.sports

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.US_EASTERN
import com.taldeno.gameday.sports.tennis.TennisCards
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Polls a [SportsSource] for the scores of the leagues it covers and publishes them as one
 * [scores] flow. Each league (and, for dated sources, each day from yesterday to three days
 * ahead) is asked about at its own interval: often while games are live or about to start,
 * rarely once nothing is going on. Requests are kept under [PER_MINUTE] a minute and
 * [MAX_IN_FLIGHT] at a time, a refusal from the source pauses every request for [PAUSE], and
 * answers are saved through a [Store] so a restart picks up where it left off.
 */
class SportsFeed(
    private val source: SportsSource,
    private val leagues: () -> List<League>,
    private val now: () -> Instant = { Instant.now() },
    private val store: Store? = null,
    private val log: (String) -> Unit = {},
) {
    /** Persists the answers and the shared pause between runs. */
    interface Store {
        fun load(): Saved?
        fun save(saved: Saved)
    }

    data class Scores(
        val games: List<Game> = emptyList(),
        /** When the newest answer arrived, or null before any has. */
        val at: Instant? = null,
        /** False until today's and the undated keys have all been answered or have failed,
         *  so the screen shows "loading…" rather than falsely saying nothing is scheduled. */
        val ready: Boolean = false,
        /** Until when requests are paused after the source refused one. Null when not paused. */
        val pausedUntil: Instant? = null,
        /**
         * The last failure, once [FAILS_TO_REPORT] requests in a row have failed, so the screen
         * can say what is wrong instead of waiting on "loading…" forever. Null otherwise.
         */
        val failure: Throwable? = null,
        /** When each shown game's score last arrived, by game id. */
        val answeredAt: Map<String, Instant> = emptyMap(),
    )

    /** A league and, for dated sources, the day asked about. */
    data class Key(val league: League, val day: LocalDate?)

    private class Entry(
        val games: List<Game>,
        val at: Instant?,
        /** How long this answer is good for, as the source said at the time. */
        val maxAge: Duration,
        /** When the last request failed, so retries can be spaced out. */
        val failedAt: Instant? = null,
        val fails: Int = 0,
    )

    private val _scores = MutableStateFlow(Scores())
    /** Every league's scores in one list, in league order. */
    val scores: StateFlow<Scores> = _scores
    private val entries = HashMap<Key, Entry>()

    private val lock = Mutex()
    private var loaded = false

    /** Set by [wake] with force; taken by the next round. */
    @Volatile
    private var forceNext = false

    /** At most [MAX_IN_FLIGHT] requests at a time. */
    private val inFlight = Semaphore(MAX_IN_FLIGHT)
    /** When recent requests went out, for the per-minute cap and the log. */
    private val sent = ArrayDeque<Instant>()

    /** Wakes the loop early. Conflated: several wakes while the feed is busy are one. */
    private val wakes = Channel<Unit>(Channel.CONFLATED)

    private class Plan(
        val key: Key,
        /** How often this key is worth asking. */
        val every: Duration,
        val never: Boolean,
        /** 0 today or undated, 1 yesterday, 2 tomorrow, then later days in order. */
        val dayRank: Int,
        /** Position in the leagues list, for an order that does not move between requests. */
        val order: Int,
    )

    /**
     * Drive the polls until cancelled. When [awake] is given, it also gates the work: no
     * requests go out while it is false.
     */
    suspend fun run(awake: StateFlow<Boolean>? = null) {
        while (coroutineContext.isActive) {
            // This suspends until awake turns true. The check is only made between rounds, so a
            // round already started still completes.
            if (awake != null && !awake.value) awake.first { it }
            // Taken before polling: a wake that lands mid-poll still forces the next one.
            val force = forceNext
            // Cleared before the round, so a force set during the round survives for the next one.
            forceNext = false
            try {
                tick(force)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                log("scores: tick failed: $e")
            }
            // Sleep a tick, or less if something wakes the loop.
            withTimeoutOrNull(TICK.toMillis()) { wakes.receive() }
        }
    }

    /**
     * Ends the loop's current wait early. With [force], the next round also asks again about
     * today's and earlier keys last answered at least [FORCED] ago.
     */
    fun wake(force: Boolean = false) {
        if (force) forceNext = true
        // A full channel has a wake-up queued already, which is all anyone was going to send.
        wakes.trySend(Unit)
    }

    /**
     * One round: ask what is due, then publish, log and save. Calls are serialized.
     * Returns the number of requests that reached the network.
     */
    suspend fun tick(force: Boolean = false): Int {
        lock.withLock {
            val t = now()
            if (!loaded) { loaded = true; load(t) }
            // The day rolls over at midnight US Eastern, whatever the device zone. Keys for the
            // old day fall out of the wanted set on the next round.
            val today = t.atZone(US_EASTERN).toLocalDate()
            // Only the leagues this source covers, in the leagues list's order.
            val want = leagues().filter { source.covers(it) }
            // Answers for keys no longer asked about are dropped.
            val keys = want.flatMap { keysOf(it, today) }
            // retainAll returns true only when something was removed, so a round that keeps every
            // key does not mark the store dirty.
            if (entries.keys.retainAll(keys.toSet())) dirty = true
            if (paused(t)) {
                publish(t, keys, today)
                logNowAndThen(t, want)
                persist(t)
                return 0
            }

            val plans = plans(want, today, t)

            val due = plans.filter { due(it, t, today, force) }
            // Never-asked keys first, then by interval, day and league order.
            val sorted = due.sortedWith(
                compareBy({ if (it.never) NEVER_ASKED else it.every }, { it.dayRank }, { it.order }),
            )

            // At most as many as the per-minute cap has room for; the rest are held.
            val slots = room(t)
            val picked = sorted.take(slots)
            // The keys that are held stay due, and sorting puts them first again next round.
            held += sorted.size - picked.size

            val results = coroutineScope {
                picked.map { plan ->
                    async {
                        val result = runCatching { source.fetch(plan.key.league, plan.key.day) }
                        // A request held back by the pause was never sent; it is left unrecorded.
                        if (result.exceptionOrNull() is Paused) null else plan.key to result
                    }
                }.awaitAll()
            }
            // Answers from memory cost no request and are not counted.
            val asked = results.count { it != null && it.second.getOrNull()?.requests != 0 }
            for ((key, result) in results.filterNotNull()) {
                // A cancelled request means the feed is stopping, not a failure to record.
                (result.exceptionOrNull() as? CancellationException)?.let { throw it }
                record(key, result, t)
            }
            publish(t, keys, today)
            logNowAndThen(t, want)
            persist(t)
            return asked
        }
    }

    /** The keys asked about for a league: one per day in [DAYS] for dated sources, else one undated key. */
    private fun keysOf(league: League, today: LocalDate): List<Key> = if (source.dated(league)) {
        DAYS.map { Key(league, today.plusDays(it)) }
    } else {
        listOf(Key(league, null))
    }

    /** How often each key is worth asking. "Days from today" compares dates, not instants. */
    private fun plans(want: List<League>, today: LocalDate, t: Instant): List<Plan> =
        want.flatMapIndexed { w, league ->
            val leagueKeys = keysOf(league, today)
            val days = leagueKeys.mapNotNull { entries[it] }
            val allGames = days.flatMap { day -> day.games }
            // Every key answered and nothing scheduled: the league is quiet.
            val empty = days.size == leagueKeys.size && days.all { it.at != null } && allGames.isEmpty()
            // Soon covers games that started up to LOOKBACK (3h) ago and still read PRE, as well
            // as games up to SOON (24h) ahead, across every day of the league. It raises only
            // today's and yesterday's keys to NEAR.
            val soon = allGames.any {
                it.state == GameState.LIVE ||
                    (it.state == GameState.PRE && it.start > t.minus(LOOKBACK) && it.start <= t.plus(SOON))
            }
            leagueKeys.map { key ->
                val day = entries[key]
                val games = day?.games ?: emptyList()
                val hasLive = games.any { it.state == GameState.LIVE }
                // A game due to have started within STARTING_WINDOW that still reads as upcoming.
                val starting = games.any {
                    it.state == GameState.PRE && it.start <= t &&
                        it.start > t.minus(STARTING_WINDOW)
                }
                val offset = key.day?.let { ChronoUnit.DAYS.between(today, it) }
                val every = when {
                    // A league with every key answered and no games at all is polled at the
                    // source's idle interval, but only when it is undated; dated leagues, or a
                    // source without one, fall back to QUIET.
                    empty -> (if (offset == null) source.idleEvery(league) else null) ?: QUIET
                    // Undated keys are judged only by their own games, so the league-wide soon
                    // check never applies to them.
                    offset == null -> if (hasLive || starting) RACE_LIVE else RACE
                    hasLive -> LIVE
                    starting -> STARTING
                    soon && offset == 0L -> NEAR
                    // Yesterday stays at NEAR while any of its games is not finished yet, or while
                    // it has never been answered. Once every game is POST, or it came back empty,
                    // it drops to FAR.
                    soon && offset == -1L -> when {
                        day == null -> NEAR
                        games.isEmpty() -> FAR
                        games.any { it.state != GameState.POST } -> NEAR
                        else -> FAR
                    }
                    else -> FAR
                }
                // A key is "never asked" only if it has neither an answer nor a failure. One that
                // has only failed is ranked by its interval like any other.
                Plan(key, every, day?.at == null && day?.failedAt == null, dayRank(offset), w)
            }
        }

    /** Whether the key of [plan] should be asked about this round. */
    private fun due(plan: Plan, t: Instant, today: LocalDate, force: Boolean): Boolean {
        val memory = entries[plan.key] ?: return true
        val at = memory.at
        val failedAt = memory.failedAt
        // After a failure, retry after the plan's interval or the backoff, whichever is shorter.
        if (failedAt != null && (at == null || failedAt > at)) {
            // A failure newer than the last answer wins over the answer's age. With LIVE (20s) and
            // three fails, the retry comes after 20s, not 120s; with FAR (6h), the backoff
            // decides.
            return t >= failedAt.plus(minOf(plan.every, backoff(memory.fails)))
        }
        if (at == null) return true
        val refresh = Duration.between(at, t)
        // A forced wake skips tomorrow and later days. A key with no day counts as today here,
        // because the comparison with true also fails on null.
        val forcedWake = force && plan.key.day?.isAfter(today) != true && refresh >= FORCED
        val alarmDue = !(refresh < plan.every && !forcedWake)
        // An answer is not asked about again before its own maxAge runs out; one that would
        // otherwise have been asked counts as answered from memory.
        if (refresh < memory.maxAge) {
            if (alarmDue) fromMemory++
            return false
        }
        return alarmDue
    }

    /** Stores an answer, or charges a failure to the key. */
    private fun record(key: Key, result: Result<SportsSource.Answer>, t: Instant) {
        result.onSuccess { a ->
            entries[key] = Entry(a.games, t, a.maxAge)
            // An answer from memory says nothing about whether the network has
            // answered lately: only one that spent a request does.
            if (a.requests != 0) { failsInARow = 0; lastError = null }
            dirty = true
        }.onFailure { error ->
            // A refusal is not this league's failure: it pauses everything (see [pause]).
            if (error is SportsSource.Refused) return@onFailure
            val memory = entries[key]
            // Charging the failure is what spaces out the retries (see [due]).
            entries[key] = Entry(
                games = memory?.games ?: emptyList(),
                at = memory?.at,
                maxAge = memory?.maxAge ?: Duration.ZERO,
                failedAt = t,
                fails = (memory?.fails ?: 0) + 1,
            )
            failsInARow++
            lastError = error
        }
    }

    /** The source refused a request: no requests go out for [PAUSE]. A longer pause already in place is kept. */
    private fun pause(t: Instant, err: SportsSource.Refused) {
        val until = t.plus(PAUSE)
        // A pause already running until at least the new end is kept. A refusal during a pause
        // therefore never shortens it.
        if (pausedUntil != null && pausedUntil!! >= until) return // a wait already covers it
        pausedUntil = until
        dirty = true
        log("scores: ${source.name} refused a request (HTTP ${err.code}); no requests until $until")
    }

    /** True while the pause stands; clears itself once it has run out. */
    private fun paused(t: Instant): Boolean {
        val until = pausedUntil ?: return false
        if (t < until) return true
        pausedUntil = null
        dirty = true
        return false
    }

    /** Rebuilds the shown scores from the cached answers: each game once, from the newest answer that has it. */
    private fun publish(t: Instant, keys: List<Key>, today: LocalDate) {
        val answers = HashMap<String, Pair<Instant, Game>>()
        val shownIds = ArrayList<String>()
        for (key in keys) {
            val entry = entries[key] ?: continue
            val asked = entry.at ?: continue
            for (g in entry.games) {
                val previous = answers[g.id]
                if (previous == null) shownIds.add(g.id)
                // The same game id can appear under several day keys. The answer with the latest
                // arrival time wins, and on equal times the first key in order wins. The shown
                // order follows the first key that had the game.
                if (previous == null || asked > previous.first) answers[g.id] = asked to g
            }
        }
        // An expired pause is as good as none (it undoes itself on the next look).
        val paused = pausedUntil?.takeIf { t < it }
        val shown = shownIds.map { answers.getValue(it).second }
        // The newest answer of any key.
        val at = entries.values.mapNotNull { it.at }.maxOrNull()
        // A paused feed is not still loading; otherwise ready once today's and the undated
        // keys have all been answered or have failed.
        val ready = paused != null ||
            keys.filter { it.day == null || it.day == today }.all {
            val entry = entries[it]
            entry?.at != null || entry?.failedAt != null
        }
        val failure = if (failsInARow >= FAILS_TO_REPORT) lastError else null
        _scores.value = Scores(shown, at, ready, paused, failure,
            shownIds.associateWith { answers.getValue(it).first })
    }

    /** How many more requests may be sent now under [PER_MINUTE]. */
    private fun room(t: Instant): Int {
        val limit = PER_MINUTE
        val used = synchronized(sent) {
            val since = t.minus(MINUTE)
            // This counts only stamps strictly newer than a minute ago, so a request made exactly
            // 60s before no longer takes a slot.
            sent.count { request -> request > since }
        }
        return (limit - used).coerceAtLeast(0)
    }

    /** A request goes out at [t]: count it, and forget what the 5-minute log no longer shows. */
    private fun sentAt(t: Instant) {
        synchronized(sent) {
            sent.addLast(t)
            // Stamps are kept for LOG_WINDOW (5m), not one minute, because the log line also
            // counts five minutes of requests. room() filters them down to the last minute.
            while (sent.isNotEmpty() && sent.first() <= t.minus(LOG_WINDOW)) sent.removeFirst()
            requests++
        }
    }

    /** Takes back a request counted by [sentAt], by its stamp. */
    private fun unsent(t: Instant) {
        // This removes one entry equal to t. Two requests stamped at the same instant can't be
        // told apart, and either one may be the entry removed.
        synchronized(sent) { if (sent.remove(t)) requests-- }
    }

    /** Once a minute, at most, say what was done and why. */
    private var loggedAt: Instant? = null

    /** Requests actually made ([requests]); answers from memory ([fromMemory]) and keys held
     *  for a later round ([held]) are counted since the last log line. */
    @Volatile
    var requests: Int = 0
        private set
    private var fromMemory = 0
    private var held = 0

    private fun logNowAndThen(t: Instant, want: List<League>) {
        val last = loggedAt
        // The first round only starts the clock, so the first log line comes a minute later and
        // covers a full minute of counts.
        if (last == null) { loggedAt = t; return }
        if (Duration.between(last, t) < MINUTE) return
        loggedAt = t
        val (perMinute, inFiveMinutes) = synchronized(sent) {
            sent.count { it > t.minus(MINUTE) } to
                sent.count { it > t.minus(LOG_WINDOW) }
        }
        val live = want.count { league ->
            entries.any { (key, e) -> key.league == league && e.games.any { it.state == GameState.LIVE } }
        }
        log(
            "scores: ${source.name} $perMinute requests in the last minute, " +
                "$inFiveMinutes in 5 min (${"%.1f".format(inFiveMinutes / 5.0)}/min) · " +
                "${want.size} leagues, $live live · " +
                "$fromMemory answered from memory, $held held for the cap" +
                (pausedUntil?.let { " · paused until $it" } ?: ""),
        )
        fromMemory = 0
        held = 0
    }

    /** What is saved between runs: the pause and the answers. */
    @Serializable
    class Saved(val pausedUntil: Long = 0, val answers: List<SavedAnswer> = emptyList())

    @Serializable
    class SavedAnswer(
        val league: League,
        val day: String? = null,
        val at: Long,
        /** How long the answer was good for, in seconds. */
        val maxAgeSeconds: Long = 0,
        val games: List<Game>,
    )

    class FileStore(private val file: File) : Store {
        companion object {
            private val JSON = Json { ignoreUnknownKeys = true }
        }

        override fun load(): Saved? =
            file.takeIf(File::exists)?.let { f -> runCatching { JSON.decodeFromString<Saved>(f.readText()) }.getOrNull() }

        override fun save(saved: Saved) {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(JSON.encodeToString(saved))
            // The write goes to a sibling .tmp file and is then renamed over the target, so a
            // write cut short leaves the old file in place. The result of renameTo is not checked.
            tmp.renameTo(file)
        }
    }

    /** Set when the entries or the pause changed since the last save. */
    @Volatile
    private var dirty = false
    private var savedAt: Instant? = null

    /** Until when no requests go out, after the source refused one. */
    @Volatile
    private var pausedUntil: Instant? = null
    private var failsInARow = 0
    private var lastError: Throwable? = null

    private fun load(t: Instant) {
        val s = store ?: return
        // A file that can't be read is treated as no file.
        val saved = runCatching { s.load() }.getOrNull() ?: return
        for (a in saved.answers) {
            // A saved day that no longer parses drops only that answer. An undated answer keeps a
            // null day.
            val day = if (a.day != null) runCatching { LocalDate.parse(a.day) }.getOrNull() ?: continue else null
            val key = Key(a.league, day)
            val at = Instant.ofEpochMilli(a.at)
            val maxAge = Duration.ofSeconds(a.maxAgeSeconds)
            entries[key] = Entry(a.games, at, maxAge)
        }
        // Only a pause that still stands is worth carrying over.
        Instant.ofEpochMilli(saved.pausedUntil).takeIf { it > t }?.let { pausedUntil = it }
    }

    private fun persist(now: Instant) {
        val s = store ?: return
        if (!dirty) return
        // At most one write per SAVE_EVERY; [dirty] stays set until the write happens.
        savedAt?.let { if (Duration.between(it, now) < SAVE_EVERY) return }
        dirty = false
        savedAt = now
        // Only entries that actually answered.
        val answers = entries.mapNotNull { (key, e) ->
            val at = e.at ?: return@mapNotNull null
            SavedAnswer(key.league, key.day?.toString(), at.toEpochMilli(), e.maxAge.seconds, e.games)
        }
        // A failed write is logged; the scores carry on from memory and the next write tries again.
        runCatching { s.save(Saved(pausedUntil = pausedUntil?.toEpochMilli() ?: 0, answers)) }
            .onFailure { e -> log("scores: couldn't save answers: $e") }
    }

    /**
     * The gate in front of every request to the source: nothing goes out while requests are
     * paused, requests wait for room under [PER_MINUTE], and at most [MAX_IN_FLIGHT] run at once.
     * A refusal from the source pauses all requests.
     */
    suspend fun <T> guarded(block: suspend () -> T): T {
        // This check runs before waiting. A refusal from another request during the wait does not
        // stop this one.
        pausedUntil?.takeIf { now() < it }?.let { throw Paused(it) }
        // Wait up to a minute for room under the per-minute cap rather than failing.
        var waited = 0
        // The wait is at most about 60 one-second sleeps, then the request goes out anyway, even
        // above the cap. Room is checked before the in-flight permit is taken, so up to
        // MAX_IN_FLIGHT waiters can see the same free slot.
        while (room(now()) <= 0) {
            if (waited++ >= 60) break
            delay(1_000)
        }
        return inFlight.withPermit {
            // The stamp is taken once a permit is held, so time spent queueing for a permit does
            // not count against the minute.
            sentAt(now())
            try { block() } catch (e: SportsSource.Refused) { pause(now(), e); throw e }
        }
    }

    /** Thrown by [guarded] while requests are paused. */
    class Paused(val until: Instant) : IOException("scores paused until $until")

    companion object {
        /** Requests allowed per minute. */
        const val PER_MINUTE = 30

        const val MAX_IN_FLIGHT = 4

        /** A dated league's days asked for, relative to today: one back, three ahead. */
        val DAYS = -1L..3L

        /** The longest the loop sleeps between rounds. */
        val TICK = Duration.ofSeconds(20)

        // How often each kind of key is asked.
        val LIVE = Duration.ofSeconds(20)
        val STARTING = Duration.ofSeconds(60)
        val NEAR = Duration.ofMinutes(3)
        val FAR = Duration.ofHours(6)
        val QUIET = Duration.ofHours(12)
        val RACE = Duration.ofMinutes(30)
        val RACE_LIVE = Duration.ofSeconds(60)
        val FORCED = Duration.ofSeconds(30)
        val PAUSE = Duration.ofMinutes(30)
        val SOON = Duration.ofHours(24)
        val LOOKBACK = Duration.ofHours(3)
        val STARTING_WINDOW = Duration.ofMinutes(30)
        private val NEVER_ASKED = Duration.ofSeconds(21)
        private val MINUTE = Duration.ofMinutes(1)
        /** How long sent times are kept, for the log's five-minute count. */
        private val LOG_WINDOW = Duration.ofMinutes(5)
        /** The least time between two saves. */
        private val SAVE_EVERY = Duration.ofMinutes(1)
        /** Failures in a row before the last one is shown. */
        private const val FAILS_TO_REPORT = 3
        /** How far ahead upcoming games are shown. */
        val WINDOW = Duration.ofHours(72)

        /**
         * The games worth showing: live ones, upcoming ones that start between two hours ago
         * and [WINDOW] ahead, and finished ones [JustFinished] still shows. Tennis cards are merged.
         */
        fun shown(fetched: List<Game>, now: Instant, ended: (Game) -> Instant = { it.start }): List<Game> =
            fetched
                .filter { g ->
                    val live = g.state == GameState.LIVE
                    // Upcoming games stay shown until two hours after their start time while they
                    // still read PRE. The ends of this window are exclusive.
                    val wanted = g.state == GameState.PRE &&
                        g.start.isAfter(now.minus(Duration.ofHours(2))) && g.start.isBefore(now.plus(WINDOW))
                    val finished = g.state == GameState.POST && JustFinished.shows(g, ended(g), now)
                    live || wanted || finished
                }
                .let { TennisCards.merged(it) }

        /** The pause as a line for the screen, in [zone]'s local time. */
        fun pausedText(until: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
            "Scores paused until " +
                until.atZone(zone).format(DateTimeFormatter.ofPattern("h:mm a"))

        /** Today (or undated) first, then yesterday, then tomorrow and later days in order. */
        private fun dayRank(offset: Long?): Int = when (offset) {
            // Offsets below -1 cannot come from DAYS, so they need no case of their own. Tomorrow
            // ranks 2, the day after 3, and so on.
            null, 0L -> 0
            -1L -> 1
            else -> 1 + offset.toInt()
        }

        /** 30s, 1m, 2m, 4m, then 5m. */
        private fun backoff(fails: Int): Duration {
            // Doubles from 30s per failure in a row: fails 1 → 30s, 2 → 60s, 3 → 120s, 4 → 240s;
            // the shift stops at 4, so fails 5 and up would give 480s, which the next line caps at
            // 300s. A fails of 0 or less is treated as 1.
            val secs = Duration.ofSeconds(30).seconds shl (fails - 1).coerceIn(0, 4)
            return Duration.ofSeconds(secs.coerceAtMost(Duration.ofMinutes(5).seconds))
        }
    }
}
