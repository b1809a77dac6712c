/*
 * License status reply with both pro flags, end date, days left or an error.
 */
package com.fenvavia.ai.data.remote

data class LicenseCheckResponse(
    val email: String,
    val isPro: Boolean,
    val isProPlus: Boolean,
    val proEndedAt: String?,
    val daysLeft: Int?,
    val error: String?
)
