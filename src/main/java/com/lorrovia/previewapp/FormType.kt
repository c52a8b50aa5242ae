/*
 * Lists the form kinds, each paired with the string that MainActivity.showForm compares against.
 */
package com.lorrovia.previewapp

enum class FormType(val formType: String) {
    PASSIVE_FEEDBACK("passive-feedback"), CAMPAIGN("campaign")
}
