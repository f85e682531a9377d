/*
 * A suspend Boolean-to-Boolean function object that hands its argument straight back.
 */
package com.taldeno.gameday.ui

/**
 * An identity predicate: it returns the Boolean unchanged, so only true values pass.
 */
internal class ShowPageIsTrue : suspend (Boolean) -> Boolean {

    override suspend fun invoke(it: Boolean): Boolean {
        return it
    }
}
