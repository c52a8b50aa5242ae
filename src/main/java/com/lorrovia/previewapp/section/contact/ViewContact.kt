/*
 * Shows the contact screen and fills its version label from a string resource formatted with the
 * installed package's version name and the current year, both read each time the view is created.
 */
package com.lorrovia.previewapp.section.contact

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorrovia.previewapp.R
import java.util.Calendar

class ViewContact : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
        val version: String? = pInfo?.versionName
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Arguments go in as version name, then year, so the resource's placeholders must take
        // them in that order.
        view.findViewById<TextView>(R.id.app_version).text = String.format(getString(R.string.more_version), version, year)
    }
}
