package com.taldeno.gameday.ui

/** Adapter that yields null for any item. */
object VodGridNullKey6 : (Any?) -> Any? {
    /**
     * Every item gets the same null result whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
