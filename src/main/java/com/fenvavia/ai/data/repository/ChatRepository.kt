/*
 * Stores chat sessions and messages through the DAO, sends user messages to the OpenRouter
 * service, and keeps the active session id in preferences. sendMessage saves the user message
 * first, retitles the session, builds the history from stored messages, then calls the service and
 * saves the reply only on success. Creating and deleting sessions updates the active id, which
 * getOrCreateActiveSession then reuses or replaces. Every suspend method runs on Dispatchers.IO.
 */
package com.fenvavia.ai.data.repository

import android.content.Context
import android.net.Uri
import com.fenvavia.ai.core.util.ImageUtils
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.local.dao.ChatDao
import com.fenvavia.ai.data.local.entity.ChatMessageEntity
import com.fenvavia.ai.data.local.entity.ChatSessionEntity
import com.fenvavia.ai.data.remote.OpenRouterService
import com.fenvavia.ai.domain.prompt.MechanicPrompts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class ChatRepository(
    private val context: Context,
    private val chatDao: ChatDao,
    private val preferencesManager: PreferencesManager,
    private val openRouterService: OpenRouterService = OpenRouterService(),
) {
    fun getAllSessions(): Flow<List<ChatSessionEntity>> = chatDao.getAllSessions()

    fun getMessagesForSession(sessionId: Long): Flow<List<ChatMessageEntity>> =
        chatDao.getMessagesForSession(sessionId)

    fun searchSessions(query: String): Flow<List<ChatSessionEntity>> = chatDao.searchSessions(query)

    /**
     * Copies the current car profile into the new session, makes it the active session, and
     * returns the id that insertSession gives back.
     */
    suspend fun createNewSession(title: String = "Новый диалог"): Long = withContext(Dispatchers.IO) {
        val profile = preferencesManager.loadCarProfile()
        val session = ChatSessionEntity(title = title, carModel = profile)
        val id = chatDao.insertSession(session)
        preferencesManager.setActiveSessionId(id)
        id
    }

    /**
     * The stored id is reused only when it is positive and its row still exists. After a deletion
     * resets it to -1, or when the row is gone, a new session titled "Диагностика авто" is created
     * and becomes active.
     */
    suspend fun getOrCreateActiveSession(): Long = withContext(Dispatchers.IO) {
        val active = preferencesManager.getActiveSessionId()
        if (active > 0L) {
            val exists = chatDao.getSessionById(active) != null
            if (exists) return@withContext active
        }
        createNewSession("Диагностика авто")
    }

    /**
     * Returns the service result unchanged. On failure the user message stays stored with no
     * reply. The image's uri string is stored, and its base64 form is sent.
     */
    suspend fun sendMessage(
        sessionId: Long,
        text: String,
        imageUri: Uri? = null,
        isVoice: Boolean = false,
    ): Result<String> = withContext(Dispatchers.IO) {
        val userMessage = ChatMessageEntity(
            sessionId = sessionId,
            isUser = true,
            content = text,
            imageUri = imageUri?.toString(),
            isVoice = isVoice,
        )
        chatDao.insertMessage(userMessage)

        // If the session row is missing, the title update is skipped but the message is still
        // sent.
        val session = chatDao.getSessionById(sessionId)
        session?.let {
            // Only the two default titles are replaced, so a title the user changed is kept. A
            // 50-character first message becomes its first 35 characters plus "…"; these strings
            // must match the defaults of createNewSession and getOrCreateActiveSession.
            val title = if (it.title == "Новый диалог" || it.title == "Диагностика авто") {
                text.take(35) + if (text.length > 35) "…" else ""
            } else it.title
            chatDao.updateSession(it.copy(title = title, updatedAt = System.currentTimeMillis()))
        }

        // Stays null when no image is attached, so only text is sent.
        val base64 = imageUri?.let { ImageUtils.uriToBase64(context, it) }
        // The just-saved user message is sent separately, so it is left out of the history
        val history = chatDao.getMessagesForSessionSync(sessionId)
            .map { it.isUser to it.content }
            .dropLast(1)

        // Settings are read on every call, so a changed key, model, profile or proxy takes effect
        // on the next message.
        val apiKey = preferencesManager.getEffectiveApiKey()
        val model = preferencesManager.loadSelectedModel()
        val profile = preferencesManager.loadCarProfile()
        val systemPrompt = MechanicPrompts.getMasterMechanicPrompt(profile)
        val proxy = preferencesManager.getEffectiveProxyUrl()

        val response = openRouterService.sendMessage(
            apiKey = apiKey,
            model = model,
            systemPrompt = systemPrompt,
            history = history,
            userText = text,
            imageBase64 = base64,
            proxyUrl = proxy,
        )

        // Only a successful reply is stored, as a non-user message.
        response.onSuccess { content ->
            chatDao.insertMessage(
                ChatMessageEntity(
                    sessionId = sessionId,
                    isUser = false,
                    content = content,
                    imageUri = null,
                    isVoice = false,
                ),
            )
        }
        response
    }

    /**
     * Removes the messages only; the session row and the active id are kept.
     */
    suspend fun clearSessionMessages(sessionId: Long): Unit = withContext(Dispatchers.IO) {
        chatDao.clearMessagesForSession(sessionId)
    }

    /**
     * If the deleted session was active, the id is reset to -1 so that getOrCreateActiveSession
     * creates a new session instead of returning a removed id.
     */
    suspend fun deleteSession(sessionId: Long) = withContext(Dispatchers.IO) {
        chatDao.deleteSession(sessionId)
        val active = preferencesManager.getActiveSessionId()
        if (active == sessionId) {
            preferencesManager.setActiveSessionId(-1L)
        }
    }

    suspend fun deleteAllSessions(): Unit = withContext(Dispatchers.IO) {
        chatDao.deleteAllSessions()
        // The reset is unconditional because no session remains.
        preferencesManager.setActiveSessionId(-1L)
    }

    /**
     * Returns a one-time snapshot, unlike the Flow from getMessagesForSession, which keeps
     * emitting updates.
     */
    suspend fun getSessionMessages(sessionId: Long): List<ChatMessageEntity> = withContext(Dispatchers.IO) {
        chatDao.getMessagesForSessionSync(sessionId)
    }
}
