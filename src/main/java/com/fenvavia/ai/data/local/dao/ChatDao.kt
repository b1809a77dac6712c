/*
 * Room access to chat sessions and their messages. The Flow queries emit again when their tables
 * change, so the lists stay live, while the plain methods block and must run off the main thread.
 * The two public deletes wrap the protected row deletes in one transaction, so messages and
 * session rows are removed together.
 */
package com.fenvavia.ai.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.fenvavia.ai.data.local.entity.ChatMessageEntity
import com.fenvavia.ai.data.local.entity.ChatSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ChatDao {
    @Query("SELECT * FROM chat_sessions ORDER BY updatedAt DESC")
    abstract fun getAllSessions(): Flow<List<ChatSessionEntity>>

    /**
     * id breaks ties, so two messages with the same timestamp keep the order of their generated
     * ids.
     */
    @Query("SELECT * FROM chat_messages WHERE sessionId = :sessionId ORDER BY timestamp ASC, id ASC")
    abstract fun getMessagesForSession(sessionId: Long): Flow<List<ChatMessageEntity>>

    /**
     * A % or _ in query acts as a wildcard, and an empty query matches every title.
     */
    @Query("SELECT * FROM chat_sessions WHERE title LIKE '%' || :query || '%' ORDER BY updatedAt DESC")
    abstract fun searchSessions(query: String): Flow<List<ChatSessionEntity>>

    @Insert
    abstract fun insertSession(session: ChatSessionEntity): Long

    @Query("SELECT * FROM chat_sessions WHERE id = :sessionId")
    abstract fun getSessionById(sessionId: Long): ChatSessionEntity?

    @Insert
    abstract fun insertMessage(message: ChatMessageEntity): Long

    @Update
    abstract fun updateSession(session: ChatSessionEntity)

    /**
     * Same filter and order as the Flow version, for one-off reads.
     */
    @Query("SELECT * FROM chat_messages WHERE sessionId = :sessionId ORDER BY timestamp ASC, id ASC")
    abstract fun getMessagesForSessionSync(sessionId: Long): List<ChatMessageEntity>

    @Query("DELETE FROM chat_messages WHERE sessionId = :sessionId")
    abstract fun clearMessagesForSession(sessionId: Long)

    @Query("DELETE FROM chat_sessions WHERE id = :sessionId")
    protected abstract fun deleteSessionRow(sessionId: Long)

    @Query("DELETE FROM chat_messages")
    protected abstract fun deleteAllMessages()

    @Query("DELETE FROM chat_sessions")
    protected abstract fun deleteAllSessionRows()

    // A session's messages go with it.
    @Transaction
    open fun deleteSession(sessionId: Long) {
        clearMessagesForSession(sessionId)
        deleteSessionRow(sessionId)
    }

    @Transaction
    open fun deleteAllSessions() {
        // Messages are deleted before sessions, as in deleteSession; a failure inside the
        // transaction rolls back both deletes.
        deleteAllMessages()
        deleteAllSessionRows()
    }
}
