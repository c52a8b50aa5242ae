/*
 * Checks the accessibility text of the custom rating bar: its state description before and after a
 * rating is set, and the announcement it sends on a click. The test enables the shadow
 * AccessibilityManager and attaches the bar to an activity before it sends the click event. It
 * then reads the last event the manager recorded.
 */
package com.lorrovia.sdk.ubform

import android.app.Activity
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import com.lorrovia.previewapp.app
import com.lorrovia.sdk.ubform.customViews.UbRatingBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UbRatingBarTest {
    /**
     * The map gives the bar a star count of 5 and the drawables for empty and full stars.
     */
    private val bar = UbRatingBar(app, hashMapOf(
        "numStars" to 5,
        "unselectStarDrawable" to ContextCompat.getDrawable(app, R.drawable.ub_star_empty)!!,
        "selectStarDrawable" to ContextCompat.getDrawable(app, R.drawable.ub_star_full)!!
    ))

    @Test
    fun stateReadsTheChosenStarsLabelAndAClickAnnouncesTheRatingPrompt() {
        // With no rating, the text uses a separate pattern, "0 star.", not the "n of m stars"
        // form.
        assertEquals("0 star.", bar.createAccessibilityNodeInfo().stateDescription)
        bar.rating = 3f
        // A rating of 3 with numStars 5 gives "3 of 5 stars".
        assertEquals("3 of 5 stars", bar.createAccessibilityNodeInfo().stateDescription)

        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(bar)
        bar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
        // last() takes the most recent event sent, which must be the announcement.
        val announced = shadowOf(app.getSystemService(AccessibilityManager::class.java)).sentAccessibilityEvents.last()
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, announced.eventType)
        // The announcement joins the prompt for the range 1 to numStars with the current state
        // text.
        assertEquals("Select a rating from 1 to 5 stars. 3 of 5 stars.", announced.text.single().toString())
    }
}
