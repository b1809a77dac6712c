package com.fenvavia.ai.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.fenvavia.ai.MainActivity
import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.TestSupport.app
import com.fenvavia.ai.await
import com.fenvavia.ai.awaitText
import com.fenvavia.ai.data.remote.YandexDiskService
import com.fenvavia.ai.presentation.chat.ChatViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** A fresh install with [prefs] preset, then MainActivity. */
internal fun startApp(vararg prefs: Pair<String, Any>): ActivityScenario<MainActivity> {
    TestSupport.freshApp(*prefs)
    return ActivityScenario.launch(MainActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var vm: ChatViewModel

    private fun start(vararg prefs: Pair<String, Any>) {
        startApp(*prefs).onActivity { activity = it }
        vm = ViewModelProvider(activity)[ChatViewModel::class.java]
        rule.await { vm.activeSessionId.value > 0 }
    }

    private fun send(text: String) {
        rule.onNodeWithTag("chat_input").performTextInput(text)
        rule.onNodeWithTag("chat_send").performClick()
    }

    private fun stored(id: Long = vm.activeSessionId.value) = runBlocking { app.chatRepository.getSessionMessages(id) }

    @Test
    fun textMessageGetsTheReplyAndBothStayInRoom() {
        start()
        send("Стучит двигатель")
        rule.awaitText("Ответ на: Стучит двигатель")
        rule.onNodeWithText("Стучит двигатель").assertExists()
        val msgs = stored()
        assertEquals(listOf(true, false), msgs.map { it.isUser })
        assertEquals("Стучит двигатель", msgs[0].content)
        assertTrue(msgs[1].content, msgs[1].content.startsWith("[stand-in google/gemini-3.7-flash] messages: 2, image: no"))
    }

    @Test
    fun gigaChatModelAnswersThroughGigaChat() {
        val key = android.util.Base64.encodeToString("id:secret".toByteArray(), android.util.Base64.NO_WRAP)
        start("selected_model" to "GigaChat-Max", "gigachat_api_key" to key)
        send("Проверь тормоза")
        rule.awaitText("[stand-in GigaChat-Max] messages: 2. Ответ на: Проверь тормоза")
    }

    @Test
    fun pickedPhotoReachesTheAi() {
        start()
        val file = File(app.cacheDir, "part.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        rule.onNodeWithContentDescription("Прикрепить фото").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.onNodeWithTag("chat_image_chip").assertExists()
        rule.onNodeWithTag("chat_send").performClick()
        rule.awaitText("image: yes. Ответ на: Пожалуйста, осмотри фото")
        rule.onNodeWithText("📷 Фото").assertExists()
        assertEquals(Uri.fromFile(file).toString(), stored()[0].imageUri)
    }

    @Test
    fun voiceResultFillsTheFieldAndIsSentAsVoice() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithTag("chat_voice").performClick()
        rule.onNodeWithContentDescription("Остановить запись").assertExists()
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Скрипят колодки", "Скрипят лодки"))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        rule.onNodeWithTag("chat_input").assertTextEquals("Скрипят колодки")
        rule.onNodeWithContentDescription("Голосовой ввод").assertExists()
        rule.onNodeWithTag("chat_send").performClick()
        rule.awaitText("Ответ на: Скрипят колодки")
        assertTrue(stored()[0].isVoice)
    }

    @Test
    fun suggestionChipSendsAndNewChatStartsEmpty() {
        start()
        rule.onNodeWithText("Горит Check Engine").performClick()
        rule.awaitText("Ответ на: Горит Check Engine")
        val first = vm.activeSessionId.value
        rule.onNodeWithContentDescription("Новый чат").performClick()
        rule.awaitText("Опишите проблему с авто")
        assertNotEquals(first, vm.activeSessionId.value)
        assertTrue(stored().isEmpty())
        assertEquals(2, stored(first).size)
    }

    @Test
    fun saveNoticeAndClearWithConfirm() {
        start()
        send("Течёт антифриз")
        rule.awaitText("Ответ на: Течёт антифриз")
        rule.onNodeWithContentDescription("Сохранить чат").performClick()
        rule.onNodeWithText("Чат сохранён в истории").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Чат сохранён в истории").assertDoesNotExist()

        rule.onNodeWithContentDescription("Очистить чат").performClick()
        rule.onNodeWithText("Отмена").performClick()
        assertEquals(2, stored().size)
        rule.onNodeWithContentDescription("Очистить чат").performClick()
        rule.onNodeWithText("Очистить").performClick()
        rule.awaitText("Опишите проблему с авто")
        rule.awaitText("Очистить чат?", shown = false)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun afterTheTrialWithoutKeySendingShowsThePaywall() {
        start("app_first_launch_time" to System.currentTimeMillis() - 4 * 24 * 3600_000L)
        rule.onNodeWithText("Пробный период закончился", substring = true).assertExists()
        send("Стучит двигатель")
        rule.onNodeWithText("Нужен PRO").assertExists()
        rule.onNodeWithText("Понятно").performClick()
        rule.onNodeWithText("Нужен PRO").assertDoesNotExist()
        rule.onNodeWithTag("chat_input").assertTextEquals("Стучит двигатель")
        assertTrue(stored().isEmpty())
    }

    @Test
    fun failedRequestKeepsTheUserMessageAndShowsTheError() {
        start("selected_model" to "test-empty")
        send("Почему дымит?")
        rule.awaitText("Получен пустой ответ от ИИ")
        rule.onNodeWithTag("chat_error").assertTextEquals("Получен пустой ответ от ИИ")
        rule.onNodeWithText("Почему дымит?").assertExists()
        rule.onNodeWithTag("chat_loading").assertDoesNotExist()
        assertEquals(listOf(true), stored().map { it.isUser })
        rule.onNodeWithContentDescription("Скрыть ошибку").performClick()
        rule.onNodeWithTag("chat_error").assertDoesNotExist()
    }

    @Test
    fun autoSyncRestoresTheBackupAtStartWithoutOpeningSettings() {
        val token = "y0_autosync-" + UUID.randomUUID()
        val backup = """{"carProfile": "Skoda Octavia A7 1.8 TSI"}"""
        TestSupport.startStandIns()
        assertTrue(runBlocking { YandexDiskService().uploadBackup(token, backup) }.isSuccess)
        start("car_profile" to "пусто", "cloud_provider" to "yandex", "yandex_disk_token" to token, "auto_sync_enabled" to true)
        rule.awaitText("🚗 Skoda Octavia A7 1.8 TSI")
        rule.onNodeWithTag("chat_input").assertExists()
        assertEquals("Skoda Octavia A7 1.8 TSI", app.preferencesManager.loadCarProfile())
    }
}
