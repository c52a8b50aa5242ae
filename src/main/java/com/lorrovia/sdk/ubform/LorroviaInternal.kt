/*
 * Provides one shared, read-only set of campaign form settings. The private constructor leaves the
 * companion's instance as the only one, and getInstance hands it out typed as the interface. With
 * theme null, no colours are merged.
 */
package com.lorrovia.sdk.ubform

/** Settings that the SDK applies to every campaign form it shows. */
internal interface LorroviaInternalInterface {
    val footerLogoClickability: Boolean

    /** Colours by name, merged into campaign forms; null when no theme is set. */
    val theme: Map<String, Int>?
}

internal class LorroviaInternal private constructor() : LorroviaInternalInterface {
    override val footerLogoClickability = true
    override val theme: Map<String, Int>? = null

    companion object {
        private val instance = LorroviaInternal()

        fun getInstance(): LorroviaInternalInterface = instance
    }
}
