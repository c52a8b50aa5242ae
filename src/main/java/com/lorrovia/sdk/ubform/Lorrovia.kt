/*
 * Serves as the SDK's entry point. initialize builds the campaign dispatcher once around a single
 * event store, and later calls reuse it. loadFeedbackForm fetches forms from the address
 * initialize read, showCampaign hands a matching active campaign to the dispatcher, and closed
 * forms are broadcast through the shared flow. Everything runs in one main-thread scope and
 * switches to the IO dispatcher for network and database work.
 */
package com.lorrovia.sdk.ubform

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.fragment.app.FragmentManager
import com.lorrovia.sdk.ubform.db.campaign.defaultevent.DefaultEventDao
import com.lorrovia.sdk.ubform.eventengine.defaultevents.dispatcher.DefaultEventDispatcher
import com.lorrovia.sdk.ubform.eventengine.defaultevents.model.DefaultEventModel
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignManager
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignService
import com.lorrovia.sdk.ubform.sdk.form.ClosingForm
import com.lorrovia.sdk.ubform.sdk.form.FormClient
import com.lorrovia.sdk.ubform.sdk.form.FormFragment
import com.lorrovia.sdk.ubform.sdk.form.FormModel
import com.lorrovia.sdk.ubform.sdk.form.FormType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Lorrovia {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later loads and
     * campaigns still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The forms server's address, read from the lorrovia_server_url setting at initialize. */
    internal lateinit var serverUrl: String
    internal var dispatcher: DefaultEventDispatcher? = null

    /**
     * With no replay, only collectors present at the time receive an emission, and one with no
     * collector is dropped. The 8-slot buffer lets tryEmit from a click succeed without suspending
     * while collectors lag, and a ninth pending value makes tryEmit return false.
     */
    internal val closingForm = MutableSharedFlow<ClosingForm>(extraBufferCapacity = 8)

    /** Emits each form whose main button closed it. */
    val sharedFlowClosingForm: SharedFlow<ClosingForm> = closingForm

    /**
     * Creates the campaign parts once, then fetches the active campaigns again when the last
     * fetch is older than 12 hours.
     */
    fun initialize(context: Context) {
        // The run block runs only on the first call, so serverUrl is read and the store and
        // dispatcher are built once. The application context keeps the database from holding an
        // activity.
        val dispatcher = dispatcher ?: run {
            serverUrl = context.getString(R.string.lorrovia_server_url)
            val dao = DefaultEventDao(context.applicationContext)
            DefaultEventDispatcher(CampaignService(serverUrl), CampaignManager(dao, serverUrl), scope, dao)
                .also { dispatcher = it }
        }
        // Every call, the first one included, starts a refresh on the IO dispatcher.
        scope.launch(Dispatchers.IO) { dispatcher.refreshEvents() }
    }

    /**
     * Fetches the form off the main thread and answers on the main thread: formLoadSuccess with
     * the form's fragment, or formLoadFail when the server can't be reached or has no such form.
     */
    fun loadFeedbackForm(formId: String, screenshot: Bitmap?, callback: LorroviaFormCallback) {
        // The launch starts on the main thread, so both callbacks also run there after withContext
        // returns.
        scope.launch {
            val json = withContext(Dispatchers.IO) { httpGet("$serverUrl/forms/$formId") }
            if (json == null) {
                callback.formLoadFail()
            } else {
                callback.formLoadSuccess(FormClient(FormFragment.newInstance(FormModel(json, FormType.PASSIVE_FEEDBACK), screenshot)))
            }
        }
    }

    /**
     * Queues the active campaign that shows this form and displays it as a banner on
     * fragmentManager; nothing shows when no active campaign has this form.
     */
    fun showCampaign(activity: Activity, fragmentManager: FragmentManager, formId: String) {
        val dispatcher = dispatcher ?: return
        // This is set before the launch, so the manager is in place by the time the dispatcher
        // tries to show the banner.
        dispatcher.campaignManager.fragmentManager = fragmentManager
        scope.launch(Dispatchers.IO) {
            // single collects the one list the fetch emits. With campaigns for forms "a" and "b",
            // formId "b" picks the second, while an unknown id or an unreachable server ends the
            // launch here.
            val campaign = dispatcher.campaignManager.remoteActiveCampaigns.single()
                .firstOrNull { it.formId == formId } ?: return@launch
            dispatcher.onEventCreated(DefaultEventModel(campaign.campaignId, campaign.formId, campaign.bannerPosition))
            dispatcher.onEventDisplay()
        }
    }

    /** Draws the activity's window into a new Bitmap; null before the window is laid out. */
    fun takeScreenshot(activity: Activity): Bitmap? {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return null
        // ARGB_8888 takes 4 bytes a pixel, so a 1080 by 1920 window costs 8,294,400 bytes.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

/** The body of a GET answered with 200, or null for any other answer or when it fails. */
internal fun httpGet(url: String, headers: Map<String, String> = emptyMap()): String? = try {
    (URL(url).openConnection() as HttpURLConnection).run {
        // Headers go in before responseCode is read, because reading it opens the connection and
        // request properties can't be set after that.
        headers.forEach(::setRequestProperty)
        try {
            if (responseCode == HttpURLConnection.HTTP_OK) inputStream.bufferedReader().readText() else null
        } finally {
            // Runs even when reading the body throws, so the connection is always released.
            disconnect()
        }
    }
} catch (e: IOException) {
    // A malformed URL throws MalformedURLException, which is an IOException, so it also gives
    // null.
    null
}
