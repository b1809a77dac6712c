/*
 * Holds one entry of a chat reply's choices list, mapped from JSON under the serialized names
 * shown.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.annotations.SerializedName

data class GigaChatChoice(
    @SerializedName("message") val message: GigaChatMessage? = null,
    @SerializedName("index") val index: Int = 0,
    @SerializedName("finish_reason") val finishReason: String? = null,
)
