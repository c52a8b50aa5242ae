/*
 * Runs the scan flow end to end. The camera is already granted, so the scan tab goes straight to
 * ScanActivity, and a decoded QR text goes through it back to MainActivity. The tests check what
 * the form store keeps for the JSON and old text formats, how the list shows stored rows, and
 * which rows open a form.
 */
package com.lorrovia.previewapp

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.lorrovia.previewapp.db.FormInformationDAO
import com.lorrovia.previewapp.db.FormInformationModel
import com.lorrovia.previewapp.section.scanner.ScanActivity
import com.lorrovia.previewapp.util.getDatabase
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private lateinit var server: HttpServer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        resetSingletons()
        server = startFormsServer()
        // Granted before the activity is built, so selecting the scan tab starts the scanner
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Reads the DAO directly, apart from anything the list shows.
     */
    private fun storedForms() = FormInformationDAO.getInstance(app.getDatabase().writableDatabase).getForms()

    /** Scans text through the bottom navigation's scan item and hands the result back to MainActivity. */
    private fun scan(text: String): ScanActivity {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_scan
        // The scanner was started for a result, and its intent builds the real ScanActivity.
        val request = shadowOf(main).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(ScanActivity::class.java, request.intent).setup().get()
        // The zxing Result needs only the text and format; no raw bytes or points are passed.
        scanner.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        // Delivers the scanner's result code and intent to MainActivity as if the scanner had
        // returned.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return scanner
    }

    @Test
    fun scannedFeedbackFormIsStoredListedAndShownWithAScreenshot() {
        val list = main.findViewById<RecyclerView>(R.id.list_forms)
        // With no stored forms the list is hidden and the empty text is shown.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_list).visibility)

        val scanner = scan("""{"type":"passive-feedback","name":"Visit survey","form_id":"YOUR_FORM_ID","env":"production"}""")
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // isLegacy is false for the JSON format, and the other values come straight from its keys.
        with(storedForms().single()) {
            assertEquals(listOf("passive-feedback", "Visit survey", "YOUR_FORM_ID", "production", false), listOf(type, name, formId, env, isLegacy))
        }

        // A passive-feedback scan also opens its form once the server answers.
        waitFor { main.supportFragmentManager.findFragmentByTag("form")?.view != null }
        val form = main.supportFragmentManager.findFragmentByTag("form")!!.requireView().all()
        // A drawable shows the form got a screenshot, because FormFragment adds an image view only
        // for one.
        assertTrue(form.filterIsInstance<ImageView>().any { it.drawable != null })
        main.onBackPressed()
        waitFor { list.visibility == View.VISIBLE && list.childCount == 1 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty_list).visibility)
        val row = list.getChildAt(0).all().filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("Visit survey", "Feedback form"), row)
    }

    @Test
    fun oldFormatScanWithAUuidIsACampaignAndASecondScanKeepsTheFirstRow() {
        val id = "0b9e4a1c-7d2f-4e3a-8c5b-1f6d9a2e7b40"
        // The old format, "prod:" followed by an id, is stored as a legacy production campaign
        // named by its id.
        scan("prod:$id")
        // A second scan with the same form id adds no row, and the first row's name and env stay.
        scan("""{"type":"passive-feedback","name":"Other","form_id":"$id","env":"staging"}""")
        with(storedForms().single()) {
            assertEquals(listOf("campaign", id, id, "production", true), listOf(type, name, formId, env, isLegacy))
        }
        val list = main.findViewById<RecyclerView>(R.id.list_forms)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0).all().filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf(id, "Campaign"), row)
    }

    @Test
    fun tappingAListRowShowsItsFormAndAnotherTypeShowsNothing() {
        val dao = FormInformationDAO.getInstance(app.getDatabase().writableDatabase)
        // Rows inserted through the DAO reach the list, which observes the store.
        dao.insert(FormInformationModel("survey", "Unknown type", "other-form", "production", false))
        dao.insert(FormInformationModel("passive-feedback", "Visit", "YOUR_FORM_ID", "production", false))
        val list = main.findViewById<RecyclerView>(R.id.list_forms)
        waitFor { list.childCount == 2 }
        // Picks the one row whose texts include name; single fails if neither row or both rows
        // match.
        fun row(name: String) = (0 until 2).map(list::getChildAt).single { row -> row.all().any { it is TextView && it.text == name } }
        row("Unknown type").performClick()
        // Running pending main-thread work first gives the null check something to prove.
        shadowOf(main.mainLooper).idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("form"))
        row("Visit").performClick()
        waitFor { main.supportFragmentManager.findFragmentByTag("form")?.view != null }
    }
}
