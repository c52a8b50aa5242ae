/*
 * Shows either the form list or the empty-list text, following the two observable visibilities of
 * FormListViewModel. Local field ids 0 and 1 watch them, so a change to either one marks the
 * binding dirty and the next frame applies both.
 */
package com.lorrovia.previewapp.databinding

import android.view.View
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.section.forms.FormListViewModel

/**
 * Binding of view_forms_list: the list and the empty-list text follow the view model's
 * visibilities as they change.
 */
class ViewFormsListBinding(root: View) : HandWrittenBinding(root, 2) {
    private val listForms: View = root.findViewById(R.id.list_forms)
    private val emptyList: View = root.findViewById(R.id.empty_list)

    var formListViewModel: FormListViewModel? by variable()

    override fun bind() {
        val model = formListViewModel ?: return
        updateRegistration(0, model.listVisibility)
        updateRegistration(1, model.textVisibility)
        listForms.visibility = model.listVisibility.get()
        emptyList.visibility = model.textVisibility.get()
    }
}
