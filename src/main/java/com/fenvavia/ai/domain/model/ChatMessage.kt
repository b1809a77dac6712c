package com.fenvavia.ai.domain.model

/**
 * Equality includes timestamp, so identical messages built at different moments differ.
 */
data class ChatMessage(
    val id: Long = 0,
    val sessionId: Long,
    val isUser: Boolean,
    val content: String,
    val imageUri: String? = null,
    val isVoice: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
