/*
 * Array indexes start at 0, so index 2 of a 5-star bar gets the arguments 3 and 5.
 */
package com.lorrovia.sdk.ubform.customViews

import com.lorrovia.sdk.ubform.R

/** One spoken label per star of the bar, such as "3 of 5 stars". */
fun createStarLabels(ratingBar: UbRatingBar) = Array(ratingBar.numberOfStars) {
    ratingBar.context.getString(R.string.ub_star_label, it + 1, ratingBar.numberOfStars)
}
