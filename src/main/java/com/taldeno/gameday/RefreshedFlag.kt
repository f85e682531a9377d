/*
 * Returns its argument unchanged; callable only from coroutines or suspend code.
 */
package com.taldeno.gameday

private suspend fun refreshedFlag(changed: Boolean): Boolean = changed
