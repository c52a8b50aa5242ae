package com.lorrovia.sdk.ubform.eventengine.defaultevents.dispatcher

import com.lorrovia.sdk.ubform.LorroviaInternal
import com.lorrovia.sdk.ubform.LorroviaInternalInterface
import com.lorrovia.sdk.ubform.db.campaign.defaultevent.DefaultEventDao
import com.lorrovia.sdk.ubform.eventengine.defaultevents.model.DefaultEventModel
import com.lorrovia.sdk.ubform.sdk.banner.BannerPosition
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignManager
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignService
import com.lorrovia.sdk.ubform.utils.ext.getTimeInSeconds
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DefaultEventDispatcher(
    private val campaignService: CampaignService,
    internal val campaignManager: CampaignManager,
    private val coroutineScope: CoroutineScope,
    private val defaultEventDao: DefaultEventDao,
    private val lorroviaInternal: LorroviaInternalInterface = LorroviaInternal.getInstance()
) : BannerDispatcher {

    override suspend fun onEventCreated(defaultEvent: DefaultEventModel) {
        // Store the created event on the IO dispatcher and wait for it to finish.
        val deferred = coroutineScope.async(Dispatchers.IO) {
            defaultEventDao.insert(defaultEvent).single()
        }
        // Rethrows any insert failure to the caller.
        deferred.await()
    }

    override fun onEventDisplay() {
        // Returns immediately; queued events are processed later on the IO dispatcher.
        coroutineScope.launch(Dispatchers.IO) {
            // Get queued events from database in a single emission.
            val events = defaultEventDao.getEventsInQueue().single()

            // If no queued events found, then return.
            if (events.isEmpty()) {
                return@launch
            }

            // Get target remote campaigns.
            val activeCampaigns =
                campaignManager.remoteActiveCampaigns.single()

            // Get remote campaigns corresponding to the events in db.
            // Filter remote campaigns eligible for a possible campaign display.
            // Gets a DefaultEventModel list and loops through each model to display campaigns.
            // If event appears in remote campaigns for this account, trigger campaign.
            defaultEventDao.getByIds(events).single().forEach { model ->
                val possibleEntries = activeCampaigns.filter {
                    it.campaignId == model.campaignId
                }

                // If we have a possible campaign, show it.
                if (possibleEntries.isNotEmpty() && show(model)) {
                    // Create or update current "CampaignShown" tracking for this campaign.
                    defaultEventDao.updateTracking(
                        "CampaignShown:${model.campaignId}",
                        true
                    ).single()

                    // Empty the events so that the rules cycle will start fresh.
                    defaultEventDao.emptyEventQueue().single()

                    // Create or update current "CampaignLastShownTime" tracking for this
                    // campaign.
                    defaultEventDao.updateTracking(
                        "CampaignLastShownTime:${model.campaignId}",
                        getTimeInSeconds(Calendar.getInstance()).toString()
                    ).single()
                }
            }
        }
    }

    override suspend fun refreshEvents() {
        // Get last remote campaign fetch time from database.
        // If it has been more than 12 hours,
        // then fetch remote campaigns.
        val lastFetchTime = defaultEventDao
            .lastFetchTime
            .single()

        // lastFetchTime is treated as epoch milliseconds, to match System.currentTimeMillis().
        val diff = System.currentTimeMillis() - lastFetchTime

        // A difference of exactly 12 hours still counts as fresh, so nothing is fetched.
        if (diff <= EVENT_REFRESH_THRESHOLD) {
            return
        }

        // The value is not used; only collecting the flow matters here.
        campaignManager.remoteActiveCampaigns.single()
    }

    /**
     * Fetches the campaign form for the given event and displays the campaign.
     * Returns whether the campaign was displayed.
     */
    private suspend fun show(defaultEvent: DefaultEventModel): Boolean {
        // campaignFormId must be non-null; a null throws before the fetch and outside runCatching.
        val formFlow = campaignService.getCampaignForm(
            formId = defaultEvent.campaignFormId!!,
            headers = ConcurrentHashMap()
        )
        // Any failure while collecting the form, including single() seeing no emission or more
        // than one, returns false, so no tracking is written.
        val form = runCatching {
            formFlow.single()
        }.getOrNull() ?: return false

        val finalForm = form.copy(
            bannerPosition = BannerPosition
                .getEnumFromPosition(position = defaultEvent.bannerPosition),
            footerLogoClickability = lorroviaInternal.footerLogoClickability
        ).also {
            // Only applied when a theme is set.
            lorroviaInternal.theme?.also(it::mergeTheme)
        }

        // Call display campaign on main thread.
        return withContext(Dispatchers.Main) {
            // Display campaign
            campaignManager.displayCampaign(
                campaignForm = finalForm,
                campaignId = defaultEvent.campaignId!!
            )
        }
    }

    companion object {
        /**
         * 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours), which fits in an Int and is compared
         * against a Long millisecond difference.
         */
        private const val EVENT_REFRESH_THRESHOLD: Int = 12 * 60 * 60 * 1000
    }
}
