package com.taldeno.gameday.ui

import com.taldeno.gameday.onnow.OnNowList

/** The On Now list currently on the dial, kept together with the clock it was resolved against. */
private class OnNowShown(val list: OnNowList, val clock: Long)
