/*
 * Lists the on-now sections with their headings; most reuse the matching genre's label, while
 * favourites and locals spell their own.
 */
package com.taldeno.gameday.onnow

import com.taldeno.gameday.lineup.Genre

enum class OnNowSection(val label: String) {
    FAVORITES("Favourites"),
    SPORTS(Genre.SPORTS.label),
    LOCALS("Locals"),
    NEWS(Genre.NEWS.label),
    ENTERTAINMENT(Genre.ENTERTAINMENT.label),
    MOVIES(Genre.MOVIES.label),
    KIDS(Genre.KIDS.label),
    DOCS(Genre.DOCS.label),
    MUSIC(Genre.MUSIC.label),
}
