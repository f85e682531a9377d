/*
 * Adapts the live source's now/next guide lookup into a suspending channel-id function.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.GuideListing
import com.taldeno.gameday.data.LiveSource

@Suppress("FunctionName")
internal fun NowNextRef(live: LiveSource): suspend (Long) -> List<GuideListing> = { id: Long -> live.nowNext(id) }
