/*
 * Room stores each instance as one row; an id of 0 lets Room assign the key on insert, and
 * timestamp defaults to the clock when the object is built.
 */
package com.fenvavia.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val sessionId: Long,
    val isUser: Boolean,
    val content: String,
    val imageUri: String? = null,
    val isVoice: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
