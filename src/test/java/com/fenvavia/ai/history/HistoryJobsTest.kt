package com.fenvavia.ai.history

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.fenvavia.ai.MainActivity
import com.fenvavia.ai.TestSupport.app
import com.fenvavia.ai.await
import com.fenvavia.ai.awaitText
import com.fenvavia.ai.chat.startApp
import com.fenvavia.ai.presentation.chat.ChatViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val knock = "Стук в подвеске спереди"
    private val oil = "Масло для мотора"
    private var ids = listOf<Long>()
    private lateinit var activity: MainActivity

    /** Two sessions, each with a question and its reply, made through the app's repository; then History opens. */
    private fun start() {
        startApp().onActivity { activity = it }
        val repo = app.chatRepository
        ids = runBlocking { listOf(knock, oil).map { q -> repo.createNewSession().also { repo.sendMessage(it, q) } } }
        rule.onNodeWithText("История").performClick()
        rule.awaitText(oil)
    }

    private fun sessions() = runBlocking { app.chatRepository.getAllSessions().first() }
    private fun messages(id: Long) = runBlocking { app.chatRepository.getSessionMessages(id) }

    @Test
    fun listSearchAndOpenInChat() {
        start()
        rule.onNodeWithText(knock).assertExists()
        rule.onNodeWithTag("history_search").performTextInput("подвеске")
        rule.awaitText(oil, shown = false)
        rule.onNodeWithText(knock).assertExists()
        rule.onNodeWithTag("history_search").performTextReplacement("мотора")
        rule.awaitText(knock, shown = false)
        rule.onNodeWithText(oil).assertExists()
        rule.onNodeWithTag("history_search").performTextReplacement("тормоза")
        rule.awaitText("История пуста")

        rule.onNodeWithTag("history_search").performTextReplacement("")
        rule.awaitText(knock)
        rule.onNodeWithText(knock).performClick()
        rule.awaitText("Ответ на: $knock")
        rule.onNodeWithTag("chat_input").assertExists()
    }

    @Test
    fun deleteOneThenAllWithConfirm() {
        start()
        rule.onNode(hasContentDescription("Удалить чат") and hasAnyAncestor(hasText(oil))).performClick()
        rule.awaitText(oil, shown = false)
        assertEquals(listOf(ids[0]), sessions().map { it.id }.filter { it in ids })
        assertTrue(messages(ids[1]).isEmpty())
        assertEquals(2, messages(ids[0]).size)

        rule.onNodeWithContentDescription("Удалить всю историю").performClick()
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText(knock).assertExists()
        rule.onNodeWithContentDescription("Удалить всю историю").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.awaitText("История пуста")
        rule.awaitText("Удалить всю историю?", shown = false)
        assertTrue(sessions().isEmpty())
        assertTrue(messages(ids[0]).isEmpty())
    }

    @Test
    fun chatAfterDeletingAllStartsANewListedSession() {
        start()
        val chat = ViewModelProvider(activity)[ChatViewModel::class.java]
        rule.await { chat.activeSessionId.value > 0 }
        val deleted = chat.activeSessionId.value
        rule.onNodeWithContentDescription("Удалить всю историю").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.awaitText("История пуста")

        rule.onNodeWithText("Чат").performClick()
        rule.await { chat.activeSessionId.value != deleted }
        val text = "Стучит после удаления истории"
        rule.onNodeWithTag("chat_input").performTextInput(text)
        rule.onNodeWithTag("chat_send").performClick()
        rule.awaitText("Ответ на: $text")
        rule.onNodeWithText("История").performClick()
        rule.awaitText(text)
        val session = sessions().single()
        assertEquals(text, session.title)
        assertEquals(listOf(session.id, session.id), listOf(chat.activeSessionId.value, app.preferencesManager.getActiveSessionId()))
        assertEquals(2, messages(session.id).size)
    }
}
