package com.taldeno.gameday

import com.taldeno.gameday.data.GuideListing
import com.taldeno.gameday.data.XtreamClient

// Reference to the client's now/next guide fetch for a channel id.
@Suppress("FunctionName")
internal fun NowNextListingsRef(client: XtreamClient): suspend (Long) -> List<GuideListing> = { id: Long -> client.nowNextListings(id) }
