package com.fenvavia.ai.data

import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.data.local.PreferencesManager.Companion.BUILTIN_PROXY_URL
import com.fenvavia.ai.data.remote.AuthLicenseService
import com.fenvavia.ai.data.remote.GoogleDriveService
import com.fenvavia.ai.data.remote.OpenRouterService
import com.fenvavia.ai.data.remote.YandexDiskService
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteServicesTest {
    private val ai = OpenRouterService()

    @Before
    fun setUp() = TestSupport.freshApp()

    private fun send(key: String, model: String, proxy: String?, history: List<Pair<Boolean, String>> = emptyList()) =
        runBlocking { ai.sendMessage(key, model, "Ты автомеханик", history, "Стучит мотор", null, proxy) }

    private fun err(r: Result<*>) = r.exceptionOrNull()!!.message!!

    /** Runs [block] against a MockWebServer answering [codes] in order (a 200 is a Gemini reply). */
    private fun mock(vararg codes: Int, block: (MockWebServer) -> Unit) = MockWebServer().use { s ->
        codes.forEach { c ->
            s.enqueue(MockResponse().setResponseCode(c).setBody(
                if (c == 200) """{"candidates":[{"content":{"parts":[{"text":" Ответ Gemini "}]}}]}""" else "{}"))
        }
        block(s)
    }

    private fun geminiUrl(s: MockWebServer) = "http://127.0.0.1:${s.port}/proxy/gemini"

    @Test
    fun gigaChatModelsGoToGigaChatWithTheirKey() {
        assertTrue(err(send("", "GigaChat-Pro", null)).startsWith("Вставьте Авторизационные данные GigaChat"))
        val key = Base64.getEncoder().encodeToString("client-id:secret".toByteArray())
        val history = List(12) { (it % 2 == 0) to "m$it" }
        assertEquals("[stand-in GigaChat-Pro] messages: 12. Ответ на: Стучит мотор",
            send(key, "GigaChat-Pro", BUILTIN_PROXY_URL, history).getOrThrow())
        // A cached token belongs to its key: another key is authorized anew and refused.
        val bad = err(send("not-a-key", "GigaChat-Max", null))
        assertTrue(bad, bad.startsWith("Ошибка авторизации GigaChat (401): Can't decode 'Authorization' header."))
    }

    @Test
    fun keyChecksAndChatCompletionsReplies() {
        assertEquals("API ключ не настроен. Перейдите в Настройки и введите ключ.", err(send("", "openai/gpt-4o", null)))
        mock { s ->
            assertTrue(err(send("sk-or-v1-abc", "google/gemini-3.5-flash", geminiUrl(s))).startsWith("Ключ OpenRouter (sk-or-v1-...) не подходит"))
            assertEquals(0, s.requestCount)
        }
        val history = List(12) { (it % 2 == 0) to "m$it" }
        assertEquals("[stand-in openai/gpt-4o] messages: 12, image: no. Ответ на: Стучит мотор",
            send("", "openai/gpt-4o", BUILTIN_PROXY_URL, history).getOrThrow())
        assertEquals("Получен пустой ответ от ИИ", err(send("", "test/empty-model", BUILTIN_PROXY_URL)))
        assertTrue(send("sk-or-v1-abc", "openai/gpt-4o", null).getOrThrow().startsWith("[stand-in openai/gpt-4o]"))
        assertTrue(err(send("AIzaNotOpenRouter", "openai/gpt-4o", null)).startsWith("Ошибка OpenRouter: 'User not found'"))
    }

    @Test
    fun chatCompletionsErrorBodies() = MockWebServer().use { s ->
        listOf(400 to """{"error":{"message":"Model is not available","code":400}}""",
            401 to """{"error":{"message":"User not found.","code":401}}""",
            500 to """{"error":{"code":500}}""",
            502 to "<html>Bad Gateway</html>").forEach { (c, b) -> s.enqueue(MockResponse().setResponseCode(c).setBody(b)) }
        val url = "http://127.0.0.1:${s.port}/v1/chat/completions"
        assertEquals("Model is not available", err(send("", "openai/gpt-4o", url)))
        assertTrue(err(send("", "openai/gpt-4o", url)).startsWith("Ошибка OpenRouter: 'User not found'. Ключ OpenRouter не активен"))
        assertEquals("Ошибка сервера (500)", err(send("", "openai/gpt-4o", url)))
        assertEquals("Ошибка связи (502)", err(send("", "openai/gpt-4o", url)))
    }

    @Test
    fun geminiProxyFailsOverToGemini37Flash() {
        listOf(503, 429, 404).forEach { code ->
            mock(code, 200) { s ->
                assertEquals("Ответ Gemini", send("AIzaKey", "google/gemini-3.5-flash", geminiUrl(s)).getOrThrow())
                assertEquals("/proxy/gemini/v1beta/models/gemini-3.5-flash:generateContent?key=AIzaKey", s.takeRequest().path)
                assertEquals("/proxy/gemini/v1beta/models/gemini-3.7-flash:generateContent?key=AIzaKey", s.takeRequest().path)
            }
        }
        mock(503, 500) { s ->
            assertEquals("Сервер Google временно перегружен (503 High Demand). Повторите через 5 секунд.",
                err(send("AIzaKey", "google/gemini-3.1-pro", geminiUrl(s))))
        }
        mock(429, 503) { s ->
            assertEquals("Превышен лимит запросов Google Gemini (429 Rate Limit). Подождите 1 минуту.",
                err(send("AIzaKey", "google/gemini-3.1-pro", geminiUrl(s))))
        }
        mock(503, 200) { s ->
            assertTrue(err(send("AIzaKey", "google/gemini-3.7-flash", geminiUrl(s))).contains("503 High Demand"))
            assertEquals(1, s.requestCount)
        }
    }

    @Test
    fun yandexDiskStripsTokenPrefixAndNeedsUploadFirst() = runBlocking {
        val disk = YandexDiskService()
        val token = "y0_" + UUID.randomUUID()
        assertEquals("Токен Яндекс Диска не указан", err(disk.uploadBackup("  ", "{}")))
        assertTrue(err(disk.downloadBackup(token)).startsWith("Файл бэкапа на Яндекс Диске еще не создан"))
        assertTrue(disk.uploadBackup("OAuth $token", """{"v":1}""").getOrThrow())
        assertEquals("""{"v":1}""", disk.downloadBackup(token).getOrThrow())
        assertEquals("""{"v":1}""", disk.downloadBackup(" Bearer $token ").getOrThrow())
    }

    @Test
    fun googleDriveCreatesThenUpdatesTheBackup() = runBlocking {
        val drive = GoogleDriveService()
        assertTrue(err(drive.uploadBackup("ya29.made-up", "{}")).contains("(401)"))
        assertTrue(err(drive.exchangeCodeForToken("", "http://127.0.0.1:8085")).startsWith("Ошибка авторизации Google (400)"))
        val token = drive.exchangeCodeForToken("4/code-" + UUID.randomUUID(), "http://127.0.0.1:8085").getOrThrow()
        assertTrue(err(drive.downloadBackup(token)).contains("Сначала выгрузите данные на Диск"))
        assertTrue(drive.uploadBackup(token, """{"v":1}""").getOrThrow())
        assertTrue(drive.uploadBackup("Bearer $token", """{"v":2}""").getOrThrow())
        assertEquals("""{"v":2}""", drive.downloadBackup(token).getOrThrow())
    }

    @Test
    fun licenceServerRefusalsCarryItsText() = runBlocking {
        val auth = AuthLicenseService()
        val refused = "Лицензионный сервер недоступен в тестовой среде: "
        assertEquals(refused + "активация отклонена", err(auth.sendCode("driver@mail.ru")))
        assertEquals(refused + "активация отклонена", err(auth.verifyCode("driver@mail.ru", "123456", "device-1")))
        assertEquals(refused + "проверка лицензии отклонена", err(auth.checkLicense("driver+1@mail.ru")))
    }
}
