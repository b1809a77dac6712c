package com.fenvavia.ai.data.remote

/**
 * Gemini generateContent request. A null systemInstruction is left out of the JSON.
 */
data class GeminiRequest(
    val systemInstruction: GeminiSystemInstruction?,
    val contents: List<GeminiContent>,
)

data class GeminiSystemInstruction(
    val parts: List<GeminiPart>,
)

/**
 * Used in requests and in replies; in a reply Gson may leave either field null.
 */
data class GeminiContent(
    val role: String?,
    val parts: List<GeminiPart>?,
)

/**
 * A part holds text or inline_data, never both.
 */
data class GeminiPart(
    val text: String? = null,
    val inline_data: GeminiInlineData? = null,
)

data class GeminiInlineData(
    val mime_type: String,
    val data: String,
)

data class GeminiResponse(
    val candidates: List<GeminiCandidate>?,
)

data class GeminiCandidate(
    val content: GeminiContent?,
)
