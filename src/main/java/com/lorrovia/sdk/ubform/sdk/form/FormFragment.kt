/*
 * Builds the whole form view in code from the arguments, never from fields of the instance.
 * Instances must come from newInstance, because onCreateView and onStart read the form JSON, type,
 * position and screenshot from that Bundle. onStart places a campaign form as a full-width banner,
 * and the main button dismisses the form and announces it on Lorrovia's closing flow.
 */
package com.lorrovia.sdk.ubform.sdk.form

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.lorrovia.sdk.ubform.Lorrovia
import com.lorrovia.sdk.ubform.R
import com.lorrovia.sdk.ubform.customViews.UbRatingBar
import com.lorrovia.sdk.ubform.sdk.banner.BannerPosition
import org.json.JSONObject

/**
 * Shows a form: its title, the screenshot when one was given, its fields (a rating as a
 * UbRatingBar, a text as an input) and its main button, which closes it. The form stays in the
 * arguments, so the fragment shows it again after recreation.
 */
class FormFragment : DialogFragment() {
    /**
     * Read from the arguments at each use. valueOf needs the exact name that newInstance stored,
     * such as "CAMPAIGN".
     */
    private val type get() = FormType.valueOf(requireArguments().getString(TYPE)!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val form = JSONObject(requireArguments().getString(FORM)!!)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the 48 isn't scaled for screen density.
            setPadding(48, 48, 48, 48)
        }
        layout.addView(TextView(context).apply {
            text = form.getString("title")
            textSize = 20f
        })
        // getParcelable gives null when newInstance got no screenshot, and then no image view is
        // added.
        requireArguments().getParcelable<Bitmap>(SCREENSHOT)?.let { screenshot ->
            layout.addView(ImageView(context).apply {
                setImageBitmap(screenshot)
                // adjustViewBounds keeps the bitmap's aspect ratio under the 480-pixel maxHeight,
                // so a 1080 by 1920 screenshot shows at most 270 by 480.
                adjustViewBounds = true
                maxHeight = 480
            })
        }
        val fields = form.getJSONArray("fields")
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            layout.addView(TextView(context).apply { text = field.getString("title") })
            // Only the exact type "rating" gets a star bar, sized by the field's "stars"; every
            // other type becomes a plain text input.
            layout.addView(
                if (field.getString("type") == "rating") UbRatingBar(context, hashMapOf(
                    "numStars" to field.getInt("stars"),
                    "unselectStarDrawable" to ContextCompat.getDrawable(context, R.drawable.ub_star_empty)!!,
                    "selectStarDrawable" to ContextCompat.getDrawable(context, R.drawable.ub_star_full)!!
                )) else EditText(context)
            )
        }
        layout.addView(Button(context).apply {
            text = form.getString("button")
            setOnClickListener {
                // The form is dismissed first, and then the emission carries its type so that
                // collectors can tell a feedback form from a campaign.
                dismiss()
                Lorrovia.closingForm.tryEmit(ClosingForm(type))
            }
        })
        return ScrollView(context).apply {
            setBackgroundColor(Color.WHITE)
            addView(layout)
        }
    }

    override fun onStart() {
        super.onStart()
        // A campaign shows as a full-width banner at its position.
        if (type == FormType.CAMPAIGN) dialog?.window?.run {
            // The stored text is a BannerPosition name, so valueOf finds it; TOP gives
            // Gravity.TOP.
            setGravity(BannerPosition.valueOf(requireArguments().getString(POSITION)!!).gravity)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        private const val FORM = "form"
        private const val TYPE = "type"
        private const val POSITION = "banner position"
        private const val SCREENSHOT = "screenshot"

        fun newInstance(form: FormModel, screenshot: Bitmap?) = FormFragment().apply {
            arguments = Bundle().apply {
                putString(FORM, form.json)
                putString(TYPE, form.type.name)
                putString(POSITION, form.bannerPosition.name)
                putParcelable(SCREENSHOT, screenshot)
            }
        }
    }
}
