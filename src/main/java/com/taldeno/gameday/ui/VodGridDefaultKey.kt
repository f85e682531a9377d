/*
 * Maps any item, including null, to null without reading it.
 */
package com.taldeno.gameday.ui

object VodGridDefaultKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
