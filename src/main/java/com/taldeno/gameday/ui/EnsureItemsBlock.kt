/*
 * Adapts the model's ensureItems call for one category into a suspend function of CoroutineScope,
 * the shape LaunchedEffect takes as its body.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCategory

import kotlinx.coroutines.CoroutineScope

internal class EnsureItemsBlock(
    private val model: VodModel,
    private val category: VodCategory,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.ensureItems(category)
    }
}
