/*
 * Captures the home page's inputs. When given a LazyListScope, it passes them to homeListContent
 * to fill that list.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import com.taldeno.gameday.home.HomeWorld

// Builds the lazy list content of the home page.
class HomePageLambda53(
    val list: List<*>,
    val function1: Function1<*, *>,
    val f: Float,
    val f2: Float,
    val actions: HomeActions,
    val function12: Function1<*, *>,
    val list2: List<*>,
    val modifier: Modifier,
    val function13: Function1<*, *>,
    val function14: Function1<*, *>,
    val world: HomeWorld
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // The scope goes last, after the captured values in their stored order.
        return homeListContent(list, function1, f, f2, actions, function12, list2, modifier, function13, function14, world, scope)
    }
}
