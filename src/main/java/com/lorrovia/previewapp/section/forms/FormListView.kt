/*
 * Shows the stored forms in a vertical list and opens a form in the host activity when it is
 * tapped. Each created view builds its own FormListViewModel, observes it and binds it to the
 * layout; when the view model notifies, update hands its list to the adapter. The layout manager's
 * scroll state is saved and restored under one bundle key, and onDestroyView detaches the view
 * model from both this fragment and the DAO.
 */
package com.lorrovia.previewapp.section.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.previewapp.MainActivity
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.databinding.ViewFormsListBinding
import com.lorrovia.previewapp.db.FormInformationModel
import java.util.Observable
import java.util.Observer

/**
 * Fragment class for showing the list of forms
 * @see Fragment
 */
class FormListView : Fragment(), Observer {
    private lateinit var formListViewModel: FormListViewModel
    private lateinit var listForms: RecyclerView
    private val SAVED_DATA = "saved list data"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        context?.let { context ->
            formListViewModel = FormListViewModel(context)
            // The view model's first fetch runs in its constructor, before this observer is added,
            // so that first notification reaches no one.
            formListViewModel.addObserver(this)
            val binding = DataBindingUtil.inflate<ViewFormsListBinding>(inflater, R.layout.view_forms_list, container, false)
            binding.formListViewModel = formListViewModel
            return binding.root
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listForms = view.findViewById(R.id.list_forms)
        listForms.setHasFixedSize(true)
        // With reverse layout on, position 0 is laid out at the bottom and later items stack above
        // it.
        listForms.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        (listForms.layoutManager as LinearLayoutManager).stackFromEnd = true
        // The adapter gets the view model's own list object, which fetchFormsList clears and
        // refills in place.
        listForms.adapter = FormAdapter(formListViewModel.list, listener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SAVED_DATA, listForms.layoutManager?.onSaveInstanceState())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        listForms.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(SAVED_DATA))
    }

    /**
     * The view model passes the same list instance each time, so the effect of this call is a full
     * redraw of the rows.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (o is FormListViewModel) {
            (listForms.adapter as FormAdapter).updateForms(formListViewModel.list)
        }
    }

    /**
     * Unregisters from both links; otherwise the DAO singleton keeps the view model, and through
     * it this fragment, referenced. Each new view gets a new view model, so this runs per view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        formListViewModel.deleteObserver(this)
        formListViewModel.removeObserverDAO()
    }

    /**
     * Requires the host activity to be MainActivity, because the cast throws for any other
     * activity.
     */
    private val listener = { form: FormInformationModel ->
        (activity as MainActivity).showForm(form)
    }
}
