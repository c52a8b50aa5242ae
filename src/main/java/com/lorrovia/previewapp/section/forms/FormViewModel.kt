/*
 * Supplies the display values for one form row: its name, plus a label, color and icon. The label,
 * color and icon depend only on whether the form's type equals the campaign type, and every other
 * type is shown as a feedback form.
 */
package com.lorrovia.previewapp.section.forms

import android.content.Context
import android.graphics.drawable.Drawable
import com.lorrovia.previewapp.FormType
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.db.FormInformationModel

/**
 * ViewModel class for single [FormInformationModel].
 * @property formInformationModel [FormInformationModel] for every [FormViewModel]
 * @property context [Context] for accessing the resources.
 */
class FormViewModel(val formInformationModel: FormInformationModel, val context: Context) {
    /**
     * GETTER
     * @return [FormInformationModel] formName from [FormInformationModel]
     */
    fun getName(): String {
        return formInformationModel.name
    }

    fun getStringType(): String {
        // Any type other than campaign, including an unknown one, gets the feedback label, which
        // matches the passive color and icon below.
        return if (formInformationModel.type == FormType.CAMPAIGN.formType) "Campaign"
        else "Feedback form"
    }

    fun getBackgroundColor(): Int {
        return if (formInformationModel.type == FormType.CAMPAIGN.formType)
            context.resources.getColor(R.color.campaign) else context.resources.getColor(R.color.passive)
    }

    fun getIcon(): Drawable {
        return if (formInformationModel.type == FormType.CAMPAIGN.formType)
            context.resources.getDrawable(R.drawable.campaign_form) else context.resources.getDrawable(R.drawable.passive_form)
    }
}
