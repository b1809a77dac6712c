/*
 * Chat completion request body naming the model and messages, sending temperature 0.5 and at most
 * 2000 tokens unless the caller overrides them.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.annotations.SerializedName

data class GigaChatRequest(
    @SerializedName("model") val model: String,
    @SerializedName("messages") val messages: List<GigaChatMessage>,
    @SerializedName("temperature") val temperature: Double = 0.5,
    @SerializedName("max_tokens") val maxTokens: Int = 2000,
)
