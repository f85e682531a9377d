/*
 * Content-type callback that gives a null type for every grid item.
 */
package com.taldeno.gameday.ui

private object EmptyGridContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
