/*
 * Drives MainActivity under Robolectric against a local forms server. Each test calls
 * resetSingletons and starts the server before the activity is set up, so the SDK initializes
 * against that server. The getters read the current activity each time and keep working after
 * controller.recreate. The tests cover tab pages and titles, the camera path to the scanner,
 * showing and closing the feedback form, failed loads, the back key and recreation.
 */
package com.lorrovia.previewapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrovia.previewapp.db.FormInformationDAO
import com.lorrovia.previewapp.section.forms.FormListView
import com.lorrovia.previewapp.section.scanner.ScanActivity
import com.lorrovia.previewapp.util.getDatabase
import com.lorrovia.sdk.ubform.Lorrovia
import com.lorrovia.sdk.ubform.customViews.UbRatingBar
import com.lorrovia.sdk.ubform.sdk.form.ClosingForm
import com.lorrovia.sdk.ubform.sdk.form.FormType
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: HttpServer
    /**
     * buildActivity only creates the controller. setUp's setup call creates, starts and resumes
     * the activity, and recreate swaps the instance that get returns.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * Looked up by the "form" tag, so this is null while no form is shown.
     */
    private val form get() = activity.supportFragmentManager.findFragmentByTag("form")
    private val title get() = activity.supportActionBar!!.title.toString()

    @Before
    fun setUp() {
        resetSingletons()
        server = startFormsServer()
        controller.setup()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun openFeedbackForm() {
        shadowOf(activity).clickMenuItem(R.id.feedback_button)
        // The click only starts a load, and the fragment's view exists only after the server
        // answers, so the test waits for it.
        waitFor { form?.view != null }
    }

    @Test
    fun startShowsTheListPageUnderItsTitleAndInitializesTheSdk() {
        assertEquals(activity.getString(R.string.tab_list), title)
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_scan, R.id.navigation_about), (0 until menu.size()).map { menu.getItem(it).itemId })
        // single throws unless exactly one fragment is resumed, so the list must be the only
        // resumed page.
        assertTrue(activity.supportFragmentManager.fragments.single { it.isResumed } is FormListView)
        // dispatcher is set only by initialize, so this shows that starting the activity called
        // it.
        assertNotNull(Lorrovia.dispatcher)
    }

    @Test
    fun tabsSelectTheirPagesAndTitlesAndThePagerDoesNotSwipe() {
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val pager = activity.findViewById<ViewPager>(R.id.previewpager)
        navigation.selectedItemId = R.id.navigation_about
        // The about tab is the pager's third page, index 2.
        assertEquals(2, pager.currentItem)
        assertEquals(activity.getString(R.string.tab_about), title)
        val version = activity.findViewById<TextView>(R.id.app_version).text.toString()
        assertTrue(version, version.contains("1.0") && version.contains(Calendar.getInstance().get(Calendar.YEAR).toString()))
        navigation.selectedItemId = R.id.navigation_home
        assertEquals(0, pager.currentItem)
        assertEquals(activity.getString(R.string.tab_list), title)
        // A list view built again, with the fragment kept, leaves only its new view model listening.
        val list = activity.supportFragmentManager.fragments.single { it is FormListView }
        activity.supportFragmentManager.beginTransaction().detach(list).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(list).commitNow()
        assertEquals(1, FormInformationDAO.getInstance(app.getDatabase().writableDatabase).countObservers())
        // An ACTION_DOWN at 10,10 is refused, so a swipe never starts.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
    }

    @Test
    fun scanAsksForTheCameraAndOpensTheScannerOnlyWhenGranted() {
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val shadow = shadowOf(activity)
        navigation.selectedItemId = R.id.navigation_scan
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The scan tab asks for the camera but leaves home selected.
        assertEquals(R.id.navigation_home, navigation.selectedItemId)
        // Takes the activity started for the permission request off the queue, so the null check
        // below sees only what the answers start.
        shadow.nextStartedActivity // the permission dialog
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // An empty result, as from a cancelled request, must not open the scanner either.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf())
        assertNull(shadow.nextStartedActivity)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ScanActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        // With the permission already held, the tab opens the scanner at once without asking
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        navigation.selectedItemId = R.id.navigation_scan
        assertEquals(ScanActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertEquals(R.id.navigation_home, navigation.selectedItemId)
    }

    @Test
    fun feedbackButtonShowsTheFormUntilItsMainButtonClosesIt() {
        openFeedbackForm()
        assertFalse(activity.menuItemFeedback!!.isVisible)
        assertEquals(activity.getString(R.string.form_preview), title)
        val views = form!!.requireView().all()
        assertTrue(views.any { it is TextView && it.text == "How was your visit?" })
        // The server's form has one rating field with 5 stars.
        assertEquals(5, views.filterIsInstance<UbRatingBar>().single().numStars)
        assertEquals(1, views.filterIsInstance<EditText>().size)

        // A closing campaign leaves the form and the button alone.
        Lorrovia.closingForm.tryEmit(ClosingForm(FormType.CAMPAIGN))
        // Idling the main looper lets collectors handle the emission before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(form)

        views.filterIsInstance<Button>().single { it.text == "Send" }.performClick()
        // Dismissal goes through a pending transaction, so the test waits instead of checking at
        // once.
        waitFor { form == null }
        assertTrue(activity.menuItemFeedback!!.isVisible)
        assertEquals(activity.getString(R.string.tab_list), title)
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    fun aFormShowsAsADialogAboveSevenInches() {
        openFeedbackForm()
        assertTrue((form as DialogFragment).dialog!!.isShowing)
        controller.recreate()
        // After recreate, the restored dialog shows again once the new activity's fragments start.
        waitFor { (form as DialogFragment).dialog?.isShowing == true }
        assertEquals(activity.getString(R.string.form_preview), title)
    }

    @Test
    fun feedbackButtonToastsWhenTheServerHasNoSuchFormOrIsDown() {
        server.stop(0)
        // A server started on a new, empty directory has no form to return.
        server = startFormsServer(Files.createTempDirectory("no-forms"))
        shadowOf(activity).clickMenuItem(R.id.feedback_button)
        waitFor { ShadowToast.getTextOfLatestToast() == "Couldn't load form" }
        // With the server stopped the connection fails, and httpGet turns that into the same null.
        server.stop(0)
        // Clears the first toast, so the second wait can only match a new one.
        ShadowToast.reset()
        shadowOf(activity).clickMenuItem(R.id.feedback_button)
        waitFor { ShadowToast.getTextOfLatestToast() == "Couldn't load form" }
        assertNull(form)
        assertTrue(activity.menuItemFeedback!!.isVisible)
    }

    @Test
    fun backClosesAnOpenFormFirst() {
        openFeedbackForm()
        // The first back only removes the open form; the activity finishes on the second.
        activity.onBackPressed()
        assertNull(form)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsTheButtonHiddenAndTheFormAttached() {
        openFeedbackForm()
        controller.recreate()
        waitFor { form?.view != null && activity.menuItemFeedback != null }
        assertFalse(activity.menuItemFeedback!!.isVisible)
        assertEquals(activity.getString(R.string.form_preview), title)
        // On the default small screen the form sits in form_container instead of a dialog, and it
        // stays there after recreation.
        assertEquals(R.id.form_container, (form!!.requireView().parent as View).id)
    }
}
