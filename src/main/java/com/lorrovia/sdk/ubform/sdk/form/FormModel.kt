/*
 * Carries a form from the fetch to FormFragment; colors is mutable so that a theme merges in
 * place.
 */
package com.lorrovia.sdk.ubform.sdk.form

import com.lorrovia.sdk.ubform.sdk.banner.BannerPosition

/**
 * A form as the forms server gives it (json: title, button, fields) with what the SDK adds:
 * its type, where a campaign banner shows, and the merged theme's colours.
 */
data class FormModel(
    val json: String,
    val type: FormType,
    val bannerPosition: BannerPosition = BannerPosition.BOTTOM,
    val footerLogoClickability: Boolean = true,
    val colors: MutableMap<String, Int> = mutableMapOf()
) {
    /**
     * Shared keys are overwritten: {"a" to 1} merged with {"a" to 2} holds 2.
     */
    fun mergeTheme(theme: Map<String, Int>) = colors.putAll(theme)
}
