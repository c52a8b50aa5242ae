/*
 * Holds one form's type, name, id, environment and legacy flag. It can be built from fields, from
 * a Parcel, or from a string that is either a JSON object or an older env:formId pair. The string
 * constructor parses into a temporary instance and copies its fields across. Parcel reading and
 * writing use the same field order, which must be kept in step.
 */
package com.lorrovia.previewapp.db

import android.os.Parcel
import android.os.Parcelable
import com.lorrovia.previewapp.Environment
import com.lorrovia.previewapp.FormType
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class FormInformationModel() : Parcelable {
    lateinit var type: String

    lateinit var name: String

    lateinit var formId: String

    lateinit var env: String

    var isLegacy: Boolean = false

    constructor(type: String, name: String, formId: String, env: String, isLegacy: Boolean) : this() {
        this.type = type
        this.name = name
        this.formId = formId
        this.env = env
        this.isLegacy = isLegacy
    }

    constructor(string: String) : this() {
        with(parse(string)) {
            this@FormInformationModel.type = this.type
            this@FormInformationModel.name = this.name
            this@FormInformationModel.formId = this.formId
            this@FormInformationModel.env = this.env
            this@FormInformationModel.isLegacy = this.isLegacy
        }
    }

    /**
     * Any JSONException falls back to the old colon format, whether the text is not JSON or
     * parseNewJSON finds a key missing.
     */
    private fun parse(stringRes: String): FormInformationModel {
        return try {
            val jsonRes = JSONObject(stringRes)
            parseNewJSON(jsonRes)
        } catch (e: JSONException) {
            //Try to parse the string in format of env:formId
            parseOldFormat(stringRes)
        }
    }

    private fun parseNewJSON(jsonRes: JSONObject): FormInformationModel {
        val type = jsonRes.getString("type")
        val name = jsonRes.getString("name")
        val formId = jsonRes.getString("form_id")
        val env = jsonRes.getString("env")
        // JSON input is never marked legacy.
        return FormInformationModel(type, name, formId, env, false)
    }

    /**
     * Example: "prod:1234" gives env Environment.PRODUCTION.env and formId and name both "1234".
     * Its type is PASSIVE_FEEDBACK because "1234" is not a UUID, and isLegacy is true. Only the
     * first two colon-separated parts are used.
     */
    private fun parseOldFormat(oldFormatString: String): FormInformationModel {
        var env = oldFormatString.split(":")[0]
        // Only the value prod is mapped; any other environment text is kept as given.
        if (env == "prod") {
            env = Environment.PRODUCTION.env
        }
        val formId = oldFormatString.split(":")[1]
        // A UUID form id denotes a campaign, anything else a passive feedback form
        val type = try {
            UUID.fromString(formId)
            FormType.CAMPAIGN.formType
        } catch (e: IllegalArgumentException) {
            FormType.PASSIVE_FEEDBACK.formType
        }
        return FormInformationModel(type, formId, formId, env, true)
    }

    constructor(parcel: Parcel) : this() {
        // Null strings read back as empty strings, so the lateinit fields are always set.
        type = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        formId = parcel.readString() ?: ""
        env = parcel.readString() ?: ""
        isLegacy = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(formId)
        parcel.writeString(env)
        parcel.writeByte(if (isLegacy) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FormInformationModel> {
        override fun createFromParcel(parcel: Parcel): FormInformationModel {
            return FormInformationModel(parcel)
        }

        override fun newArray(size: Int): Array<FormInformationModel?> {
            return arrayOfNulls(size)
        }
    }
}
