/*
 * Integer addition as a function object, for example for folding station counts.
 */
package com.taldeno.gameday.lineup

internal object StationSum : (Int, Int) -> Int {
    override operator fun invoke(acc: Int, value: Int): Int = acc + value
}
