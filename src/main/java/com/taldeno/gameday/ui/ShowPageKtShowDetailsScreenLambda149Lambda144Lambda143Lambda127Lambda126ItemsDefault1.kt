package com.taldeno.gameday.ui

// Default content type for lazy list items: none.
class ShowPageKtShowDetailsScreenLambda149Lambda144Lambda143Lambda127Lambda126ItemsDefault1 : Function1<Any?, Void?> {

    /**
     * Every item gets a null content type.
     */
    override fun invoke(t: Any?): Void? {
        return null
    }

    /**
     * A single shared instance, so no new object is created for each list.
     */
    companion object {
        @JvmField
        val INSTANCE = ShowPageKtShowDetailsScreenLambda149Lambda144Lambda143Lambda127Lambda126ItemsDefault1()
    }
}
