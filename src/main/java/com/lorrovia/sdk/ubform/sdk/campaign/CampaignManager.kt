/*
 * Fetches the server's active campaigns and shows a campaign form as a dialog banner. It shares
 * the dispatcher's event store for the fetch time. fragmentManager, set by Lorrovia.showCampaign,
 * decides whether a banner can show.
 */
package com.lorrovia.sdk.ubform.sdk.campaign

import androidx.fragment.app.FragmentManager
import com.lorrovia.sdk.ubform.db.campaign.defaultevent.DefaultEventDao
import com.lorrovia.sdk.ubform.httpGet
import com.lorrovia.sdk.ubform.sdk.form.FormFragment
import com.lorrovia.sdk.ubform.sdk.form.FormModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.single
import org.json.JSONArray

/** A campaign that the forms server has active: it shows formId as a banner at bannerPosition. */
internal data class ActiveCampaign(val campaignId: String, val formId: String, val bannerPosition: String)

internal class CampaignManager(private val dao: DefaultEventDao, private val serverUrl: String) {
    /** Where displayCampaign shows banners; set by showCampaign. */
    var fragmentManager: FragmentManager? = null

    /**
     * The server's active campaigns, empty when it can't be reached. A fetch that answers records
     * its time, which DefaultEventDao.lastFetchTime reads.
     */
    val remoteActiveCampaigns: Flow<List<ActiveCampaign>>
        get() = flow {
            // The flow is cold, so every collection fetches again.
            val json = httpGet("$serverUrl/campaigns")
            // single collects the cold tracking flow, so the time is actually written before the
            // list is emitted.
            if (json != null) dao.updateTracking(DefaultEventDao.LAST_FETCH_TIME, System.currentTimeMillis()).single()
            val array = JSONArray(json ?: "[]")
            emit(List(array.length()) {
                // A campaign missing id, formId or bannerPosition makes getString throw, and the
                // flow fails instead of emitting.
                with(array.getJSONObject(it)) { ActiveCampaign(getString("id"), getString("formId"), getString("bannerPosition")) }
            })
        }.flowOn(Dispatchers.IO)

    /** Shows the campaign form as a banner; false when there is nowhere to show it. */
    fun displayCampaign(campaignForm: FormModel, campaignId: String): Boolean {
        // A fragment transaction after the state is saved would throw, so a saved state counts as
        // nowhere to show.
        val manager = fragmentManager?.takeUnless { it.isStateSaved } ?: return false
        FormFragment.newInstance(campaignForm, null).show(manager, "campaign $campaignId")
        return true
    }
}
