/*
 * Fetches a campaign's form with the given headers and wraps it as a CAMPAIGN FormModel, so
 * FormFragment places it as a banner; bannerPosition keeps its BOTTOM default.
 */
package com.lorrovia.sdk.ubform.sdk.campaign

import com.lorrovia.sdk.ubform.httpGet
import com.lorrovia.sdk.ubform.sdk.form.FormModel
import com.lorrovia.sdk.ubform.sdk.form.FormType
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal class CampaignService(private val serverUrl: String) {
    /** The campaign's form; the flow fails when the server can't be reached or has no such form. */
    fun getCampaignForm(formId: String, headers: Map<String, String>): Flow<FormModel> = flow {
        // Throwing turns a missing answer into a flow failure that the collector has to handle.
        val json = httpGet("$serverUrl/forms/$formId", headers) ?: throw IOException("No form $formId")
        emit(FormModel(json, FormType.CAMPAIGN))
    }.flowOn(Dispatchers.IO)
}
