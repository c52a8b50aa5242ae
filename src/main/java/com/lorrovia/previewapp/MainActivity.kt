/*
 * Hosts the preview app: a toolbar, a three-page pager driven by bottom navigation, and a host for
 * form fragments shown by the Lorrovia SDK. Forms arrive from the scanner result, from the toolbar
 * feedback button, or from loadFeedbackForm callbacks, and attachFragment places each under one
 * shared tag. Back presses, the SDK's closing-form flow and the title logic all find the form by
 * that tag. The feedback button's visibility is a shared flag that the menu, the SDK callbacks and
 * saved state all read and write.
 */
package com.lorrovia.previewapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorrovia.previewapp.db.FormInformationModel
import com.lorrovia.previewapp.section.scanner.ScanActivity
import com.lorrovia.previewapp.util.NonSwipeableViewPager
import com.lorrovia.sdk.ubform.Lorrovia
import com.lorrovia.sdk.ubform.LorroviaFormCallback
import com.lorrovia.sdk.ubform.sdk.form.FormClient
import com.lorrovia.sdk.ubform.sdk.form.FormType as UbFormType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import kotlin.math.pow
import kotlin.math.sqrt

class MainActivity : AppCompatActivity(), LorroviaFormCallback {
    companion object {
        private const val FEEDBACK_BUTTON_STATE = "feedback button state"
        private const val REQUEST_SCAN = 2023
        private const val REQUEST_PERMISSION_CAMERA = 111
        private const val SAVED_FORM_ID = "saved form id"
        private const val FRAGMENT_TAG = "form"
        /**
         * Diagonal size in inches; above it the form shows as a dialog, otherwise it fills
         * form_container.
         */
        private const val SCREEN_SIZE_THRESHOLD_FOR_FULL_SCREEN_FORM = 7
    }

    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu is built; every use is
     * null-safe.
     */
    var menuItemFeedback: MenuItem? = null
    /**
     * Saved and restored across recreation so a hidden feedback button stays hidden.
     */
    var isFeedbackButtonShown = true

    private val previewPager: NonSwipeableViewPager by lazy { findViewById<NonSwipeableViewPager>(R.id.previewpager) }
    private val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val navigation: BottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.navigation) }

    /**
     * Runs on the main thread so collectors can touch views; onDestroy cancels its children.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                previewPager.currentItem = 0
                supportActionBar?.title = getString(R.string.tab_list)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_about -> {
                // Page 2 is the about tab; page 1 is a blank fragment that no navigation item
                // selects.
                previewPager.currentItem = 2
                supportActionBar?.title = getString(R.string.tab_about)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_scan -> {
                scan()
                // Returning false keeps the scan item from becoming the selected tab; scan opens a
                // separate activity.
                return@OnNavigationItemSelectedListener false
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked; a denial does nothing, and the user must tap scan
        // again.
        if (requestCode == REQUEST_PERMISSION_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.tab_list)

        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        previewPager.adapter = TabsAdapter(supportFragmentManager)
        setupReceiver()
        Lorrovia.initialize(applicationContext)

        // After recreation, the fragment manager has already restored a form fragment found by tag;
        // only the preview title is restored here.
        val formFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (formFragment != null) supportActionBar?.title = getString(R.string.form_preview)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(FEEDBACK_BUTTON_STATE, isFeedbackButtonShown)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Falls back to false when the key is absent.
        isFeedbackButtonShown = savedInstanceState.getBoolean(FEEDBACK_BUTTON_STATE)
    }


    override fun onBackPressed() {
        // A visible form is closed first; the activity only finishes when no form fragment exists.
        if (!removeFormFromView()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCAN && data != null) {
            // ScanActivity is expected to return the model as a parcelable under this key; a
            // missing model is ignored.
            val formInformationModel = data.extras?.getParcelable<FormInformationModel>("formInformationModel")
            if (formInformationModel != null) showForm(formInformationModel)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.feedback, menu)
        // Assumes the feedback item is the menu's first entry; after recreation the saved flag
        // hides it again.
        menuItemFeedback = menu?.getItem(0)
        if (!isFeedbackButtonShown) {
            menuItemFeedback?.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.feedback_button -> {
                // Uses its own callback instead of the activity's, so loading hides the button
                // without switching tabs; setupReceiver shows it again once the form closes.
                Lorrovia.loadFeedbackForm("YOUR_FORM_ID", null, object : LorroviaFormCallback {
                    override fun formLoadSuccess(form: FormClient) {
                        isFeedbackButtonShown = false
                        menuItemFeedback?.isVisible = false
                        attachFragment(form.fragment)
                    }

                    override fun formLoadFail() {
                        Toast.makeText(baseContext, "Couldn't load form", Toast.LENGTH_SHORT).show()
                    }

                    override fun mainButtonTextUpdated(text: String) {
                    }
                })
            }
        }
        return true
    }

    /**
     * Callback for showPassiveForm: it switches to the list tab first, so the form attaches over
     * page 0.
     */
    override fun formLoadSuccess(form: FormClient) {
        navigation.selectedItemId = R.id.navigation_home
        previewPager.currentItem = 0
        attachFragment(form.fragment)
    }

    override fun formLoadFail() {
        Toast.makeText(this, "Couldn't load form", Toast.LENGTH_SHORT).show()
    }

    fun showForm(form: FormInformationModel) {
        // Any type string other than these two is silently ignored.
        when (form.type) {
            FormType.PASSIVE_FEEDBACK.formType -> showPassiveForm(form.formId)
            FormType.CAMPAIGN.formType -> showCampaignForm(form)
        }
    }

    private fun showCampaignForm(form: FormInformationModel) {
        navigation.selectedItemId = R.id.navigation_home
        previewPager.currentItem = 0
        Lorrovia.showCampaign(this, supportFragmentManager, form.formId)
    }

    private fun scan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        } else {
            openScanActivity()
        }
    }

    private fun showPassiveForm(formId: String) {
        // The current screen is captured before loading and passed along with the form id; results
        // arrive through this activity's callbacks.
        val imageBitmap = Lorrovia.takeScreenshot(this)
        Lorrovia.loadFeedbackForm(formId, imageBitmap, this)
    }

    private fun setupReceiver() {
        uiScope.launch {
            // Only passive-feedback closings restore the button and remove the form here; closings
            // of any other form type are ignored.
            Lorrovia.sharedFlowClosingForm.collectLatest {
                if (it.formType == UbFormType.PASSIVE_FEEDBACK) {
                    menuItemFeedback?.isVisible = true
                    isFeedbackButtonShown = true
                    removeFormFromView()
                }
            }
        }
    }

    @VisibleForTesting
    internal fun removeFormFromView(): Boolean {
        supportActionBar?.title = getString(R.string.tab_list)
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        return if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
            true
        } else {
            false
        }
    }

    private fun requestCameraPermission() {
        // Below API 23 no request is made; camera permission there is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_CAMERA)
        }
    }

    private fun openScanActivity() = startActivityForResult(Intent(this, ScanActivity::class.java), REQUEST_SCAN)


    private fun attachFragment(fragment: DialogFragment) {
        supportActionBar?.title = getString(R.string.form_preview)
        // Both branches use FRAGMENT_TAG, so removeFormFromView and onCreate find the form either
        // way.
        if (getScreenSizeInInches() > SCREEN_SIZE_THRESHOLD_FOR_FULL_SCREEN_FORM) {
            fragment.show(supportFragmentManager, FRAGMENT_TAG)
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.form_container, fragment, FRAGMENT_TAG).commit()
        }
    }

    private fun getScreenSizeInInches(): Double {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // For example, 1080×1920 pixels at 420 dpi gives about 2.57 by 4.57 inches, a diagonal
        // near 5.2, which is below 7, so the form goes into the container.
        val widthInInches = metrics.widthPixels / metrics.xdpi.toDouble()
        val heightInInches = metrics.heightPixels / metrics.ydpi.toDouble()
        return sqrt(widthInInches.pow(2.0) + heightInInches.pow(2.0))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the collector jobs; the scope itself is left as it is.
        uiScope.coroutineContext.cancelChildren()
    }

    override fun mainButtonTextUpdated(text: String) {
    }
}
