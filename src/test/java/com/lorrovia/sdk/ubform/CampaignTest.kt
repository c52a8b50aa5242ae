/*
 * Drives the SDK's campaign flow end to end against the local forms server and the launcher
 * activity. A form shown from its text displays a banner dialog and writes tracking rows. An event
 * with no active campaign, or with a form that cannot be fetched, shows and tracks nothing. Event
 * refresh keeps a twelve-hour interval. Each test resets singletons, starts the server and builds
 * MainActivity. Results are read from the dialog fragments on the activity and from the SDK's
 * event database, which the helpers query directly with raw SQL.
 */
package com.lorrovia.sdk.ubform

import android.database.sqlite.SQLiteDatabase
import android.view.Gravity
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.lorrovia.previewapp.MainActivity
import com.lorrovia.previewapp.all
import com.lorrovia.previewapp.app
import com.lorrovia.previewapp.db.FormInformationModel
import com.lorrovia.previewapp.resetSingletons
import com.lorrovia.previewapp.startFormsServer
import com.lorrovia.previewapp.waitFor
import com.lorrovia.sdk.ubform.db.campaign.defaultevent.DefaultEventDao
import com.lorrovia.sdk.ubform.eventengine.defaultevents.dispatcher.DefaultEventDispatcher
import com.lorrovia.sdk.ubform.eventengine.defaultevents.model.DefaultEventModel
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignManager
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignService
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignTest {
    private val formId = "6f1c2a9e-3b7d-4c58-9e21-0d4a8b7f5c13"
    private lateinit var server: HttpServer
    private lateinit var main: MainActivity
    /**
     * Only DialogFragments are counted, so other fragments on the activity do not affect the empty
     * and single checks.
     */
    private val fragments get() = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()

    @Before
    fun setUp() {
        resetSingletons()
        server = startFormsServer()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Returns the value of the first tracking row with that name, or null if there is none.
     */
    private fun tracking(name: String) = query("SELECT value FROM tracking WHERE name = ?", name)

    /**
     * Each query opens the database file by path with flags 0, which means read-write. It closes
     * both the cursor and the connection, so it never holds a connection open alongside the SDK's
     * own.
     */
    private fun query(sql: String, vararg args: String) =
        SQLiteDatabase.openDatabase(app.getDatabasePath("lorrovia_events.db").path, null, 0).use { db ->
            db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getString(0) else null }
        }

    /** A dispatcher of its own, whose background work the test can wait for. */
    private fun dispatcher(scope: CoroutineScope): DefaultEventDispatcher {
        // The manager and the dispatcher get the same DAO instance.
        val dao = DefaultEventDao(app)
        // Banners are shown through this fragment manager, so they show up in fragments.
        val manager = CampaignManager(dao, Lorrovia.serverUrl).apply { fragmentManager = main.supportFragmentManager }
        return DefaultEventDispatcher(CampaignService(Lorrovia.serverUrl), manager, scope, dao)
    }

    private fun display(event: DefaultEventModel) {
        // The scope's coroutines become children of this plain Job, so display can wait until none
        // of them remain.
        val scope = CoroutineScope(Job())
        with(dispatcher(scope)) {
            // onEventCreated suspends and is run to completion. onEventDisplay's work is then
            // waited for through the scope's child jobs.
            runBlocking { onEventCreated(event) }
            onEventDisplay()
        }
        // This returns as soon as the background work ends. If the work never ends, the test fails
        // after five seconds.
        waitFor { scope.coroutineContext.job.children.none() }
    }

    @Test
    fun scannedCampaignShowsItsBannerAtItsPositionAndIsTracked() {
        main.showForm(FormInformationModel("prod:$formId"))
        // Waits for the last-shown-time row to appear before it expects exactly one dialog.
        waitFor { tracking("CampaignLastShownTime:spring-campaign") != null }
        val banner = fragments.single()
        // Masking keeps only the vertical bits. For example, TOP|CENTER_HORIZONTAL, which is
        // 0x30|0x01, masked with 0x70 gives 0x30 and still equals TOP.
        assertEquals(Gravity.TOP, banner.dialog!!.window!!.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        assertEquals("true", tracking("CampaignShown:spring-campaign"))
        // Showing the campaign this way leaves no row in events.
        assertEquals("0", query("SELECT COUNT(*) FROM events"))

        // Its main button closes it and leaves the app as it was.
        banner.requireView().all().filterIsInstance<Button>().single().performClick()
        waitFor { fragments.isEmpty() }
        assertTrue(main.menuItemFeedback!!.isVisible)
    }

    @Test
    fun eventWithNoActiveCampaignShowsAndTracksNothing() {
        // The server data is expected to list no active campaign with this id. Nothing is shown,
        // and the event stays stored as the single row in events.
        display(DefaultEventModel("ended-campaign", formId, "top"))
        assertTrue(fragments.isEmpty())
        assertNull(tracking("CampaignShown:ended-campaign"))
        assertEquals("1", query("SELECT COUNT(*) FROM events"))
    }

    @Test
    fun campaignWhoseFormCannotBeFetchedIsNotTracked() {
        // The shared server is stopped first because the new one binds the same port, taken from
        // the address setting.
        server.stop(0)
        val data = Files.createTempDirectory("campaigns")
        // The only campaign names formId "missing", and there is no forms/missing.json for it, so
        // fetching its form gets a 404.
        Files.writeString(data.resolve("campaigns.json"), """[{"id":"broken","formId":"missing","bannerPosition":"bottom"}]""")
        server = startFormsServer(data)
        display(DefaultEventModel("broken", "missing", "bottom"))
        assertTrue(fragments.isEmpty())
        assertNull(tracking("CampaignShown:broken"))
    }

    @Test
    fun initializeFetchesAndRefreshEventsFetchesOnlyWhenTheLastFetchIsOlderThanTwelveHours() {
        val dao = DefaultEventDao(app)
        val dispatcher = dispatcher(CoroutineScope(Job()))
        // One hour is 3,600,000 ms.
        val hour = 60 * 60 * 1000L
        // Lorrovia.initialize, run by MainActivity, fetched once already.
        waitFor { runBlocking { dao.lastFetchTime.single() } > 0 }
        runBlocking {
            // This time is one minute less than twelve hours old, so refreshEvents must not fetch
            // and the stored time stays exactly fresh.
            val fresh = System.currentTimeMillis() - 12 * hour + 60_000
            dao.updateTracking(DefaultEventDao.LAST_FETCH_TIME, fresh).single()
            dispatcher.refreshEvents()
            assertEquals(fresh, dao.lastFetchTime.single())

            // This time is one millisecond more than twelve hours old, so refreshEvents fetches
            // and stores a time no earlier than before.
            dao.updateTracking(DefaultEventDao.LAST_FETCH_TIME, System.currentTimeMillis() - 12 * hour - 1).single()
            val before = System.currentTimeMillis()
            dispatcher.refreshEvents()
            assertTrue(dao.lastFetchTime.single() >= before)
        }
    }
}
