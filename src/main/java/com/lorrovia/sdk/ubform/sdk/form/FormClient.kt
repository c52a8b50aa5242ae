package com.lorrovia.sdk.ubform.sdk.form

import androidx.fragment.app.DialogFragment

/** A loaded form; its fragment shows it, as a dialog or in a container. */
class FormClient(val fragment: DialogFragment)

/** What sharedFlowClosingForm emits when a form's main button closes it. */
class ClosingForm(val formType: FormType)
