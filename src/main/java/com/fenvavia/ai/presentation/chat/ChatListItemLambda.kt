/*
 * Renders the lazy list row at an index by drawing the item at that index as a MessageBubble.
 */
package com.fenvavia.ai.presentation.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvavia.ai.data.local.entity.ChatMessageEntity
import com.fenvavia.ai.presentation.chat.components.MessageBubble

class ChatListItemLambda(private val items: List<Any>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ChatMessageEntity, because any other type makes this cast throw.
        val msg = items[index] as ChatMessageEntity
        MessageBubble(msg)
    }
}
