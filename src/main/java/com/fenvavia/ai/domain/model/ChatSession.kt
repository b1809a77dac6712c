package com.fenvavia.ai.domain.model

/**
 * The two defaults read the clock separately, so updatedAt may exceed createdAt.
 */
data class ChatSession(
    val id: Long = 0,
    val title: String,
    val carModel: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isFavorite: Boolean = false
)
