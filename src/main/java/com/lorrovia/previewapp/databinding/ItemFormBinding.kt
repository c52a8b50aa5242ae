/*
 * Fills one item_form row from its FormViewModel. Setting itemFormViewModel schedules a rebind,
 * and bind copies the name, type label, background colour and icon into views looked up once at
 * construction.
 */
package com.lorrovia.previewapp.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.section.forms.FormViewModel

/**
 * Binding of item_form: the row shows its form's name, type label, colour and icon.
 */
class ItemFormBinding(root: View) : HandWrittenBinding(root, 0) {
    private val name: TextView = root.findViewById(R.id.form_name)
    private val type: TextView = root.findViewById(R.id.form_type)
    private val icon: ImageView = root.findViewById(R.id.form_icon)

    var itemFormViewModel: FormViewModel? by variable()

    override fun bind() {
        // Until a view model is set, the row keeps whatever its views already show.
        val model = itemFormViewModel ?: return
        name.text = model.getName()
        type.text = model.getStringType()
        root.setBackgroundColor(model.getBackgroundColor())
        icon.setImageDrawable(model.getIcon())
    }
}
