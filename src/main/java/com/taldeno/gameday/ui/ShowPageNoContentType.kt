/*
 * A reusable function object that gives every lazy list item a null content type, shared through
 * its single INSTANCE.
 */
package com.taldeno.gameday.ui

// Default content type for lazy list items: none.
class ShowPageNoContentType : Function1<Any?, Void?> {

    /**
     * Every item gets a null content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }

    /**
     * A single shared instance, so no new object is created for each list.
     */
    companion object {
        @JvmField
        val INSTANCE = ShowPageNoContentType()
    }
}
