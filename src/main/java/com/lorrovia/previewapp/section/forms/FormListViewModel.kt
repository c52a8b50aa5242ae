package com.lorrovia.previewapp.section.forms

import android.content.Context
import android.view.View
import androidx.databinding.ObservableInt
import com.lorrovia.previewapp.db.FormInformationDAO
import com.lorrovia.previewapp.db.FormInformationModel
import com.lorrovia.previewapp.util.getDatabase
import java.util.Observable
import java.util.Observer

/**
 * ViewModel class for Forms List View.
 * @property context [Context] to get data from DAO.
 * @property list [List] of [FormInformationModel] KEY elements to be shown in the form list
 * @property listVisibility [ObservableInt] visibility of the forms list.
 * @property textVisibility [ObservableInt] visibility of empty list message.
 * @see Observer
 * @see Observable
 */
class FormListViewModel(val context: Context) : Observable(), Observer {
    /**
     * The adapter holds this same instance, and fetchFormsList refills it in place.
     */
    var list = ArrayList<FormInformationModel>()
    var listVisibility = ObservableInt(View.GONE)
    var textVisibility = ObservableInt(View.VISIBLE)

    init {
        // The DAO singleton calls update on every data change; removeObserverDAO must undo this
        // registration.
        FormInformationDAO.getInstance(context.getDatabase().writableDatabase).addObserver(this)
        fetchFormsList()
    }

    /**
     * Fetches list of [FormInformationModel] KEY, which are stored in the database.
     * Calls [updateVisibility]
     */
    private fun fetchFormsList() {
        // The list is cleared, then refilled from the database, so it never holds stale or
        // duplicate entries.
        list.clear()
        list.addAll(FormInformationDAO.getInstance(context.getDatabase().writableDatabase).getForms())
        updateVisibility(list.isEmpty())
        // java.util.Observable ignores notifyObservers unless setChanged was called first.
        setChanged()
        notifyObservers()
    }

    /**
     * Updates [listVisibility] and [textVisibility]
     */
    private fun updateVisibility(isEmpty: Boolean) {
        // Exactly one of the list and the empty-list message is visible at a time.
        if (isEmpty) {
            textVisibility.set(View.VISIBLE)
            listVisibility.set(View.GONE)
        } else {
            textVisibility.set(View.GONE)
            listVisibility.set(View.VISIBLE)
        }
    }

    /**
     * Refreshes list when received notification.
     */
    override fun update(o: Observable?, arg: Any?) {
        fetchFormsList()
    }

    /**
     * Removes observer.
     */
    fun removeObserverDAO() {
        FormInformationDAO.getInstance(context.getDatabase().writableDatabase).deleteObserver(this)
    }
}
