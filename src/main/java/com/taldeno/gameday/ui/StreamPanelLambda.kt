/*
 * Bundles a fixed set of arguments for streamPanelContent into a function object taking a Composer
 * and change flags. This lets the panel body be passed wherever a (Composer, Int) -> Unit is
 * expected. Invoking it forwards every stored value in declaration order, then the composer and
 * the changed mask.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.GameView
import com.taldeno.gameday.catchup.KickoffOption

class StreamPanelLambda(
    val view: GameView,
    val index: Int,
    val items: List<*>,
    val content: (Any?, Any?) -> Unit,
    val onFirst: (Any?) -> Unit,
    val onSecond: (Any?) -> Unit,
    val onThird: (Any?, Any?) -> Unit,
    val onFourth: () -> Unit,
    val onFifth: () -> Unit,
    val onSixth: () -> Unit,
    val option: KickoffOption?,
    val flagOne: Boolean,
    val flagTwo: Boolean,
    val onSeventh: () -> Unit,
    val text: String,
    val onEighth: () -> Unit,
    val flagThree: Boolean,
    val nullableFlag: Boolean?,
    val onNinth: () -> Unit,
    val numberOne: Int,
    val numberTwo: Int,
    val numberThree: Int,
) : (Composer, Int) -> Unit {
    /**
     * The argument order must match streamPanelContent's parameters exactly. Many share a type
     * (Int, Boolean, () -> Unit), so swapping two of them would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) = streamPanelContent(
        view,
        index,
        items,
        content,
        onFirst,
        onSecond,
        onThird,
        onFourth,
        onFifth,
        onSixth,
        option,
        flagOne,
        flagTwo,
        onSeventh,
        text,
        onEighth,
        flagThree,
        nullableFlag,
        onNinth,
        numberOne,
        numberTwo,
        numberThree,
        composer,
        changed,
    )
}
