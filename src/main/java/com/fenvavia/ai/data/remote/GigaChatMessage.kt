/*
 * Carries one chat message's role and text, used in requests and replies.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.annotations.SerializedName

data class GigaChatMessage(
    @SerializedName("role") val role: String,
    @SerializedName("content") val content: String,
)
