package com.fenvavia.ai.data

import androidx.test.core.app.ApplicationProvider
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.TestSupport
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatRepository's rules on the real Room database and the chat stand-in (built-in proxy, trial). */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<FenvaViaApp>()
    private val repo get() = app.chatRepository
    private val prefs get() = app.preferencesManager

    @Before
    fun freshApp() = TestSupport.freshApp()

    private suspend fun title(id: Long) = repo.getAllSessions().first().single { it.id == id }.title

    @Test
    fun firstMessageReplacesOnlyDefaultTitles() = runBlocking<Unit> {
        val long = "Двигатель троит на холостых и глохнет после прогрева"
        val a = repo.createNewSession()
        repo.sendMessage(a, long)
        assertEquals(long.take(35) + "…", title(a))
        repo.sendMessage(a, "Ещё вопрос")
        assertEquals(long.take(35) + "…", title(a))

        val exact = "Стук справа спереди на малой скорос"
        assertEquals(35, exact.length)
        val b = repo.createNewSession("Диагностика авто")
        repo.sendMessage(b, exact)
        assertEquals(exact, title(b))

        val c = repo.createNewSession("Мой Солярис")
        repo.sendMessage(c, "Скрипит ремень")
        assertEquals("Мой Солярис", title(c))
    }

    @Test
    fun historyLeavesOutTheNewMessageAndFailureKeepsIt() = runBlocking<Unit> {
        val id = repo.createNewSession()
        // system + user; then system + user + assistant + user
        assertTrue(repo.sendMessage(id, "Первый").getOrThrow().contains("messages: 2,"))
        assertTrue(repo.sendMessage(id, "Второй").getOrThrow().contains("messages: 4,"))

        prefs.setSelectedModel("test-empty")
        val failed = repo.sendMessage(id, "Третий")
        assertEquals("Получен пустой ответ от ИИ", failed.exceptionOrNull()?.message)
        val msgs = repo.getSessionMessages(id)
        assertEquals(listOf(true, false, true, false, true), msgs.map { it.isUser })
        assertEquals("Третий", msgs.last().content)
    }

    @Test
    fun activeSessionIsReusedRecreatedAndClearedOnlyWhenDeleted() = runBlocking<Unit> {
        val a = repo.getOrCreateActiveSession()
        assertEquals("Диагностика авто", title(a))
        assertEquals(a, repo.getOrCreateActiveSession())
        repo.sendMessage(a, "Вопрос")

        val b = repo.createNewSession()
        assertEquals(b, prefs.getActiveSessionId())
        repo.deleteSession(a)
        assertEquals(b, prefs.getActiveSessionId())
        assertTrue(repo.getSessionMessages(a).isEmpty())
        repo.deleteSession(b)
        assertEquals(-1L, prefs.getActiveSessionId())

        prefs.setActiveSessionId(a)
        val c = repo.getOrCreateActiveSession()
        assertTrue(c != a && c != b)
        assertEquals(c, prefs.getActiveSessionId())
        assertEquals(listOf(c), repo.getAllSessions().first().map { it.id })
    }
}
