package com.fenvavia.ai.data.remote

import com.google.gson.annotations.SerializedName

/**
 * OpenAI-style chat message. content is a String or a List<ContentPart>; Gson writes whichever
 * runtime type it holds.
 */
data class ApiMessage(
    val role: String,
    val content: Any,
)

/**
 * One part of a multimodal message: "text" with text, or "image_url" with imageUrl. Null fields
 * are left out of the JSON.
 */
data class ContentPart(
    val type: String,
    val text: String? = null,
    @SerializedName("image_url") val imageUrl: ImageUrl? = null,
)

data class ImageUrl(
    val url: String,
)

data class ChatCompletionRequest(
    val model: String,
    val messages: List<ApiMessage>,
    val temperature: Double,
    val max_tokens: Int,
)

/**
 * Gson fills these without running constructors, so every field may be null.
 */
data class ChatCompletionResponse(
    val choices: List<ChatCompletionChoice>?,
)

data class ChatCompletionChoice(
    val message: ChatCompletionMessage?,
)

data class ChatCompletionMessage(
    val role: String?,
    val content: Any?,
) {
    /**
     * content arrives as a string or as an array of parts; for an array the text parts are joined.
     */
    fun contentAsString(): String? = when (content) {
        is String -> content
        is List<*> -> content.mapNotNull { part -> (part as? Map<*, *>)?.get("text") as? String }
            .joinToString("")
        else -> null
    }
}

data class ApiErrorResponse(
    val error: ApiError?,
)

/**
 * code is a number on OpenRouter and a string on some OpenAI-style servers, so it stays untyped.
 */
data class ApiError(
    val message: String?,
    val code: Any?,
)
