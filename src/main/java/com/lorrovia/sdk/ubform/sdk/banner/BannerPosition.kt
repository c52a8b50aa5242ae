/*
 * Maps a campaign's position text to the window gravity FormFragment applies. The match is exact,
 * so "Top" falls back to BOTTOM.
 */
package com.lorrovia.sdk.ubform.sdk.banner

import android.view.Gravity

enum class BannerPosition(val position: String, val gravity: Int) {
    TOP("top", Gravity.TOP), BOTTOM("bottom", Gravity.BOTTOM);

    companion object {
        /** An unknown or missing position shows the banner at the bottom. */
        fun getEnumFromPosition(position: String?) = values().firstOrNull { it.position == position } ?: BOTTOM
    }
}
