/*
 * Gives DataBindingUtil a binding only for views inflated from item_form or view_forms_list. Any
 * other layout, a root of several views, a tag lookup and a BR id all get null or 0, so only these
 * two single-root layouts bind.
 */
package androidx.databinding

import android.view.View
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.databinding.ItemFormBinding
import com.lorrovia.previewapp.databinding.ViewFormsListBinding

/**
 * Maps the layouts to their hand-written bindings; DataBindingUtil loads this class by name.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.item_form -> ItemFormBinding(view)
            R.layout.view_forms_list -> ViewFormsListBinding(view)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
