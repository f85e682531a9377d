package com.taldeno.gameday

/** Pure helpers for the Favorites screen: moving favorites and jumping to one by typed number. */
object Favorites {

    /** How long to wait after a digit before the typed number is taken as complete. */
    const val NUMBER_WAIT_MS = 1500L

    /**
     * Where [saved] lands after the favorite at [index] moves. Returns [saved] unchanged when it
     * cannot move that way.
     *
     * A move swaps the whole group of ids a row belongs to, never single entries.
     */
    fun move(
        saved: List<Long>,
        rows: List<Collection<Long>>,
        index: Int,
        how: FavoriteMove,
    ): List<Long> {
        if (index !in rows.indices) return saved
        val target = when (how) {
            FavoriteMove.UP -> index - 1
            FavoriteMove.DOWN -> index + 1
            FavoriteMove.TOP -> 0
        }
        if (target !in rows.indices || target == index) return saved

        // Every row has to be findable in the list, or a reorder would change the set.
        val inList = saved.toSet()
        // A row with no id in the list would be dropped by the reorder, so the move is refused
        // instead.
        if (rows.any { row -> row.none { it in inList } }) return saved

        val order = rows.indices.toMutableList()
        // Removing then inserting at target shifts the rows between, e.g. order 0,1,2,3 with index
        // 2 to TOP gives 2,0,1,3.
        order.add(target, order.removeAt(index))
        return reorder(saved, rows, order)
    }

    /** Drops [rowIds] from [saved], keeping the rest in order. */
    fun remove(saved: List<Long>, rowIds: Collection<Long>): List<Long> {
        val removed = rowIds.toSet()
        return saved.filterNot { it in removed }
    }

    /** [ids] rewritten so the rows' groups sit in [order], each still whole, in their own relative order. */
    private fun reorder(ids: List<Long>, rows: List<Collection<Long>>, order: List<Int>): List<Long> {
        val whence = HashMap<Long, Int>()
        // An id listed in two rows counts for the first one only, so each id lands in exactly one
        // group.
        rows.forEachIndexed { row, run -> run.forEach { id -> whence.putIfAbsent(id, row) } }

        // Ids grouped by the row they belong to; ids in no row stay where they are.
        val buckets = ids.groupBy { whence[it] }
        val out = ArrayList<Long>(ids.size)
        val placed = HashSet<Int>()
        var next = 0
        for (id in ids) {
            val row = whence[id]
            if (row == null) {
                out.add(id)
                continue
            }
            // The first id of each row marks the slot where the next group in order goes.
            if (placed.add(row)) out.addAll(buckets[order[next++]].orEmpty())
        }
        return out
    }

    /** The number after typing [digit] onto [typed]: the newest three digits. */
    fun type(typed: String, digit: Int): String = (typed + digit).takeLast(3)

    /** The index of the favorite numbered [typed], or null when no such favorite exists. */
    fun indexOf(typed: String, size: Int): Int? =
        typed.toIntOrNull()?.takeIf { it in 1..size }?.minus(1)

    /** Whether [typed] might still grow into a favorite's number with another digit. */
    fun mayContinue(typed: String, size: Int): Boolean {
        val value = typed.toIntOrNull() ?: return false
        // Another digit multiplies the value by ten, e.g. typed "2" with 25 favorites can still
        // become 20 to 25.
        return typed.length < 3 && value * 10 <= size
    }
}
