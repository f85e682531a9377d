/*
 * Labels a VodItem by joining its kind and id directly.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem

private val VodItemLabel = { i: VodItem -> "${i.kind}${i.id}" }
