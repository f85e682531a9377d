package com.taldeno.gameday.tracks.translate

// Decides which cue lines to translate next and remembers the results.

class CueWindow(private val maxPending: Int = 400, private val maxKept: Int = 4000) {
    private val pending = ArrayDeque<String>()
    /**
     * queued mirrors pending, so every removal from pending must also remove from queued.
     */
    private val queued = HashSet<String>()            // dedupe: repeated lines reach the queue only once
    private val urgent = LinkedHashSet<String>()   // visible right now: translated first
    private val inFlight = HashSet<String>()
    private val failed = HashSet<String>()
    // translated lines; least recently used are dropped past maxKept
    private val done = object : LinkedHashMap<String, String>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > maxKept
    }

    fun added(cueText: String) {
        SubText.parts(cueText).forEach { p ->
            val source = p.source
            // A line already translated, waiting, in flight or failed is skipped, so a failed line
            // is never retried unless prefill clears it.
            if (source.isEmpty() || source in done || source in queued ||
                source in inFlight || source in failed) return@forEach
            pending.addLast(source)
            queued += source
            // Overflow drops the oldest waiting line, keeping pending at maxPending.
            if (pending.size > maxPending) queued -= pending.removeFirst()
        }
    }

    // Text showing now jumps queue.
    fun showing(cueTexts: List<String>) {
        val sources = cueTexts.flatMap { SubText.parts(it) }.map { it.source }.filter(String::isNotEmpty)
        // Urgent is replaced, not merged, so lines no longer visible lose priority.
        urgent.clear()
        urgent += sources.filterNot { it in done || it in inFlight || it in failed }
        // lines queued ahead of the first visible one are already past: drop them
        val idx = pending.indexOfFirst { it in sources }
        // idx 0 means the visible line is already first; -1 means none is queued, and nothing is
        // dropped.
        if (idx > 0) repeat(idx) { queued -= pending.removeFirst() }
    }

    // After a seek the queue no longer matches the playhead
    fun seek() {
        // inFlight is kept so results of calls already sent still land in done.
        pending.clear()
        queued.clear()
        urgent.clear()
    }

    fun next(max: Int): List<String> {
        val picks = ArrayList<String>(max)
        val urgentIt = urgent.iterator()
        while (picks.size < max && urgentIt.hasNext()) {
            val l = urgentIt.next(); urgentIt.remove()
            if (l !in done && l !in inFlight) picks += l
        }
        while (picks.size < max && pending.isNotEmpty()) {
            val l = pending.removeFirst(); queued -= l
            // The picks check stops a line taken as urgent being picked again from pending.
            if (l !in done && l !in inFlight && l !in picks) picks += l
        }

        inFlight += picks
        return picks
    }

    fun finished(sources: List<String>, out: List<String>?) {
        inFlight.removeAll(sources.toSet())
        // A missing or miscounted result fails the whole batch, since lines can't be paired by
        // index.
        if (out == null || out.size != sources.size) { failed += sources; return }
        sources.forEachIndexed { i, l ->
            val line = out[i].trim()
            // A blank translation counts as a failure for that line only.
            if (line.isNotEmpty()) done[l] = line else failed += l
        }
    }

    // Loads earlier translations; returns how many were added
    fun prefill(remembered: Map<String, String>): Int {
        var loaded = 0
        remembered.forEach { (source, dst) ->
            if (source.isEmpty() || dst.isBlank() || done.containsKey(source)) return@forEach
            done[source] = dst
            failed -= source   // a known translation clears an earlier failure
            loaded++
        }
        return loaded
    }

    fun translation(source: String): String? = done[source]
    fun display(cueText: String): String? = SubText.render(SubText.parts(cueText), done::get)

    val waiting: Int get() = pending.size
    val translatedCount: Int get() = done.size
    val idle: Boolean get() = pending.isEmpty() && urgent.isEmpty()
}
