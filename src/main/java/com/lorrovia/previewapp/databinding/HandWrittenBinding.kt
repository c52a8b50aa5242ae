/*
 * Supplies the dirty flag and rebind cycle of ViewDataBinding to bindings written by hand. A
 * subclass declares its variables with variable() and implements bind(). A set variable or a
 * changed observed field marks the binding dirty, and executeBindings clears the flag and then
 * calls bind.
 */
package com.lorrovia.previewapp.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import kotlin.properties.Delegates

/**
 * Base of the bindings written by hand in place of generated ones: a changed variable or
 * observed field marks the binding dirty, and the next frame calls executeBindings.
 */
abstract class HandWrittenBinding(root: View, localFieldCount: Int) :
    ViewDataBinding(null as DataBindingComponent?, root, localFieldCount) {

    private var dirty = false

    init {
        setRootTag(root)
    }

    override fun hasPendingBindings() = dirty

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun executeBindings() {
        // The flag is cleared before bind runs, so a variable set during bind marks the binding
        // dirty again instead of being lost.
        dirty = false
        bind()
    }

    protected abstract fun bind()

    /** A binding variable: setting it marks the whole binding for rebinding. */
    protected fun <T> variable() = Delegates.observable<T?>(null) { _, _, _ -> invalidateAll() }

    /**
     * Returning true tells ViewDataBinding that the change counts, so it schedules a rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun setVariable(variableId: Int, value: Any?) = false
}
