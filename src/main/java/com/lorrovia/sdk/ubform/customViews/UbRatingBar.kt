/*
 * A rating bar configured from a style map rather than XML attributes. init reads the star count
 * and two star drawables, limits ratings to whole stars from 0 up to the star count, and installs
 * the drawables into a tiled star layer. Accessibility text comes from lazily built star labels,
 * indexed by the integer rating minus one. The node's state description shows that label, and
 * clicks or accessibility focus also announce a prompt followed by it.
 */
package com.lorrovia.sdk.ubform.customViews

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.lorrovia.sdk.ubform.R
import java.util.HashMap

class UbRatingBar : AppCompatRatingBar {

    /**
     * Computed once, on first read, by createStarLabels with this view.
     */
    private val starLabels: Array<String> by lazy { createStarLabels(this) }

    /**
     * Default only; init replaces it with the "numStars" value from the style map.
     */
    var numberOfStars = 5
    val ratingBarlayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    constructor(context: Context, defStyle: HashMap<String, Any>) : super(context) {
        init(defStyle)
    }

    constructor(context: Context, defStyle: HashMap<String, Any>, style: Int) : super(context, null, style) {
        init(defStyle)
    }

    /**
     * The map must hold numStars as an Int and both drawables as Drawable, or the casts throw.
     */
    fun init(defStyle: HashMap<String, Any>) {
        numberOfStars = defStyle["numStars"] as Int
        val unselectStarDrawable = defStyle["unselectStarDrawable"] as Drawable
        val selectStarDrawable = defStyle["selectStarDrawable"] as Drawable
        layoutParams = ratingBarlayoutParams
        // A step of 1 with max equal to the star count keeps ratings whole; five stars allow 0 to
        // 5.
        stepSize = 1f
        max = numberOfStars
        setNumStars(numberOfStars)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop no drawables are applied, so the default star look stays.
            setProgressDrawable(unselectStarDrawable, selectStarDrawable)
        }
        setIsIndicator(false)
        initializeAccessibility()
    }

    fun initializeAccessibility() {
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onPopulateAccessibilityEvent(host, event)
            }

            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(host, event)
            }

            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // A rating of 0 has no label and reads as "0 star."; a rating r reads starLabels[r
                // - 1], so 4.0 uses index 3.
                if(rating > 0) {
                    info.stateDescription = starLabels[rating.toInt() - 1]
                } else {
                    info.stateDescription = "${rating.toInt()} star."
                }
            }
        })
    }

    /**
     * Sets the plain drawables first, then, on Lollipop and later, replaces both with the tiled
     * ub_star_bar layers. From S onward both arguments must be BitmapDrawable, because their
     * bitmaps are copied into the layers. From Lollipop up to S only their color filters are
     * copied.
     */
    fun setProgressDrawable(unselectDrawable: Drawable, selectDrawable: Drawable) {
        setIndeterminateDrawable(unselectDrawable)
        progressDrawable = selectDrawable
        val starBar = resources.getDrawable(R.drawable.ub_star_bar) as LayerDrawable
        val background = starBar.findDrawableByLayerId(android.R.id.background) as BitmapDrawable
        val secondaryProgress = starBar.findDrawableByLayerId(android.R.id.secondaryProgress) as BitmapDrawable
        val progress = starBar.findDrawableByLayerId(android.R.id.progress) as BitmapDrawable

        // The background and secondaryProgress layers take the unselected look and the progress
        // layer the selected one, so filled stars show as selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            background.setBitmap((unselectDrawable as BitmapDrawable).bitmap)
            secondaryProgress.setBitmap(unselectDrawable.bitmap)
            progress.setBitmap((selectDrawable as BitmapDrawable).bitmap)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background.colorFilter = unselectDrawable.colorFilter
            secondaryProgress.colorFilter = unselectDrawable.colorFilter
            progress.colorFilter = selectDrawable.colorFilter
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setIndeterminateDrawableTiled(starBar)
            setProgressDrawableTiled(starBar)
        }
    }

    /**
     * The event is still sent as usual. Clicks and accessibility focus also announce the prompt,
     * formatted with the star count, followed by the current label, or a blank when the rating is
     * 0.
     */
    override fun sendAccessibilityEvent(eventType: Int) {
        super.sendAccessibilityEvent(eventType)
        val ratingDescription = if(rating > 0) starLabels[rating.toInt() - 1] else " "

        if(eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
            || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ) {
            announceForAccessibility(context.getString(R.string.ub_element_mood_select_rating, numberOfStars) + ". $ratingDescription.")
        }
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
        return super.dispatchPopulateAccessibilityEvent(event)
    }
}
