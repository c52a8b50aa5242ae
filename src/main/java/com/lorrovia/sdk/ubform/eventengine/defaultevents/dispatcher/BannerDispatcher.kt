/*
 * Queues a campaign event, displays queued ones, and refreshes them; two calls suspend.
 */
package com.lorrovia.sdk.ubform.eventengine.defaultevents.dispatcher

import com.lorrovia.sdk.ubform.eventengine.defaultevents.model.DefaultEventModel

internal interface BannerDispatcher {
    suspend fun onEventCreated(defaultEvent: DefaultEventModel)

    fun onEventDisplay()

    suspend fun refreshEvents()
}
