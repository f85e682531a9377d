package com.taldeno.gameday.search

/** The on-screen keyboard's layout, and how a press reaches the query. */
object SearchKeyboard {
    /** Keys wrap at this many per row. */
    const val COLUMNS = 6

    /** The longest query the keyboard will build. */
    const val MAX = 40

    /** Letters, then the digits 1 to 9 and 0. */
    val KEYS: List<String> = ('a'..'z').map { it.toString() } + (1..9).map { it.toString() } + "0"

    /** [KEYS] laid out in its rows. */
    val ROWS: List<List<String>> = KEYS.chunked(COLUMNS)

    /** Whether [key] sits in the grid's last column. */
    fun rightEdge(key: String): Boolean {
        val i = KEYS.indexOf(key)
        // With six columns, "f" (index 5) and "l" (index 11) are edges; an unknown key is not.
        return i >= 0 && i % COLUMNS == COLUMNS - 1
    }

    /** [query] with [key] appended, unless that would pass [MAX]. */
    fun type(query: String, key: String): String =
        if (query.length + key.length <= MAX) query + key else query

    /** [query] with a trailing space, unless it is empty, already ends in one, or is at [MAX]. */
    fun space(query: String): String =
        if (query.isEmpty() || query.endsWith(' ') || query.length >= MAX) query else "$query "

    /** [query] with its last character removed. */
    fun delete(query: String): String = query.dropLast(1)

    /** Empty, from any query. */
    fun clear(query: String): String = ""

    /** What a remote press means with the keyboard up. */
    sealed interface Press {
        /** A letter or digit to type. */
        data class Type(val text: String) : Press
        data object Space : Press
        data object Delete : Press

        /** Consumed with no effect: number keys and media keys. */
        data object Swallow : Press

        /** Anything else: left for the screen to handle. */
        data object Pass : Press
    }

    /**
     * [keyCode] ([android.view.KeyEvent]'s value, carried as the bare int so this file needs no Android type)
     * with the event's [alphabetic] flag and its [unicode] character.
     */
    fun press(keyCode: Int, alphabetic: Boolean, unicode: Int): Press {
        if (alphabetic) {
            when {
                // Space and Delete are checked before the character, so they never type text.
                keyCode == 62 -> return Press.Space
                keyCode == 67 -> return Press.Delete
                unicode > 0 -> {
                    val buying = unicode.toChar()
                    // Punctuation and symbols with a character fall through, to be swallowed or
                    // passed.
                    if (buying.isLetterOrDigit())
                        return Press.Type(buying.lowercaseChar().toString())
                }
            }
        }
        // Digit row and numpad digits.
        if (keyCode in 7..16 ||
            keyCode in 144..153 ||
            media(keyCode)) return Press.Swallow
        return Press.Pass
    }

    /** Media transport and channel keys. */
    private fun media(keyCode: Int): Boolean = when (keyCode) {
        // Swallowed so a stray remote button does nothing while typing.
        126, 127, 130, 229, 166, 167,
        85, 86, 87, 88, 89, 90,
        272, 273, 274, 275 -> true
        else -> false
    }
}
