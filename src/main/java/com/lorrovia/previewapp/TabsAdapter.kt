/*
 * Supplies three pager pages: the form list, a blank fragment, and the contact view.
 */
package com.lorrovia.previewapp

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.lorrovia.previewapp.section.contact.ViewContact
import com.lorrovia.previewapp.section.forms.FormListView

class TabsAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment =
            when (position) {
                0 -> FormListView()
                // A blank placeholder that keeps ViewContact at index 2, where the about tab
                // expects it.
                1 -> Fragment()
                else -> ViewContact()
            }

    override fun getCount(): Int {
        return 3
    }

    /**
     * Titles are one-based page numbers.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return (position + 1).toString()
    }
}
