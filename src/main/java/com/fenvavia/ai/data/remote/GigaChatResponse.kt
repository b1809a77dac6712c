/*
 * Wraps a chat reply's choices, which may be null, so callers must check before reading one.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.annotations.SerializedName

data class GigaChatResponse(
    @SerializedName("choices") val choices: List<GigaChatChoice>? = null,
)
