/*
 * Adapts a list of forms to data-bound row views: each bind gives the row a new FormViewModel for
 * its form and a click handler that passes that form to the caller's listener. The list can be
 * replaced whole, after which every row is redrawn.
 */
package com.lorrovia.previewapp.section.forms

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.databinding.ItemFormBinding
import com.lorrovia.previewapp.db.FormInformationModel

class FormAdapter(private var mItems: ArrayList<FormInformationModel>, private val listener: (FormInformationModel) -> Unit) :
    RecyclerView.Adapter<FormAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<ItemFormBinding>(LayoutInflater.from(parent.context), R.layout.item_form, parent, false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mItems[position], listener)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * The adapter keeps the passed list reference itself, so later changes made to that list show
     * up on the next bind; notifyDataSetChanged rebinds all rows because no item-level diff is
     * computed.
     */
    fun updateForms(items: ArrayList<FormInformationModel>) {
        mItems = items
        notifyDataSetChanged()
    }

    class ViewHolder(private val itemFormBinding: ItemFormBinding) : RecyclerView.ViewHolder(itemFormBinding.root) {

        fun bind(item: FormInformationModel, listener: (FormInformationModel) -> Unit) = with(itemView) {
            setOnClickListener { listener(item) }
            itemFormBinding.itemFormViewModel = FormViewModel(item, context)
        }
    }
}
