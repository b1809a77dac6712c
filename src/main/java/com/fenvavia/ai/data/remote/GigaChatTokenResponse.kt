/*
 * Access token reply, where accessToken may be null and expiresAt defaults to zero.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.annotations.SerializedName

data class GigaChatTokenResponse(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("expires_at") val expiresAt: Long = 0,
)
