package androidx.databinding

/**
 * Empty: no binding adapters need a component here.
 */
interface DataBindingComponent
