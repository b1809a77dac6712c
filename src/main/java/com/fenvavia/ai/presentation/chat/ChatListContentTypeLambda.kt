/*
 * Resolves a lazy list index to its item's content type by passing that item to contentType.
 */
package com.fenvavia.ai.presentation.chat

class ChatListContentTypeLambda(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
