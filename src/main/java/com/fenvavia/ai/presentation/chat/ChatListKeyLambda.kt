package com.fenvavia.ai.presentation.chat

// Maps a lazy list index to the key of the item at that index.
class ChatListKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of producing a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
