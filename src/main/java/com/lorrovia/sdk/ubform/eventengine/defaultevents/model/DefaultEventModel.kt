package com.lorrovia.sdk.ubform.eventengine.defaultevents.model

/** A queued campaign display: the campaign, the form it shows and its banner position. */
data class DefaultEventModel(val campaignId: String?, val campaignFormId: String?, val bannerPosition: String?)
