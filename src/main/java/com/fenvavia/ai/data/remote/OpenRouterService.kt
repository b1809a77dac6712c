/*
 * Sends one chat turn to a language model and returns the reply text as a Result, picking one of
 * three routes from the model name and the proxy URL. Models whose name contains "gigachat" are
 * handed to GigaChatService. A proxy URL containing "proxy/gemini" goes to sendViaGeminiProxy,
 * which rebuilds the conversation in Gemini's contents format. Every other case is posted as an
 * OpenAI-style chat completion to the proxy URL or to OpenRouter. History arrives as pairs where
 * true marks a user turn, only the latest turns are forwarded, and errors come back as
 * Result.failure with user-facing messages instead of being thrown.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OpenRouterService {
    /**
     * These timeouts apply to every request this class sends itself, on both the chat-completion
     * route and the Gemini proxy route, including the failover retry.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Created once per OpenRouterService instance and used only for models detected as GigaChat.
     */
    private val gigaChatService = GigaChatService()

    /**
     * Отправка сообщения в ИИ и получение текстового ответа.
     */
    suspend fun sendMessage(
        apiKey: String,
        model: String,
        systemPrompt: String,
        history: List<Pair<Boolean, String>>,
        userText: String,
        imageBase64: String? = null,
        proxyUrl: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // The case-insensitive contains check also matches every name the startsWith check
        // matches, so "vendor/GigaChat-Pro" takes this route as well.
        val isGigaChat = model.startsWith("GigaChat", ignoreCase = true) || model.contains("gigachat", ignoreCase = true)

        if (isGigaChat) {
            // Прямое использование GigaChat API
            if (apiKey.isBlank()) {
                return@withContext Result.failure(Exception("Вставьте Авторизационные данные GigaChat (из кабинета developers.sber.ru) в Настройках."))
            }
            // This route passes no image and no proxy, so imageBase64 and proxyUrl are ignored for
            // GigaChat models.
            return@withContext gigaChatService.sendMessage(apiKey, model, systemPrompt, history, userText)
        }

        // Без прокси требуется API ключ
        val isProxy = !proxyUrl.isNullOrBlank()
        // A blank key is accepted only when a proxy URL is set, since the proxy may supply its own
        // credentials.
        if (apiKey.isBlank() && !isProxy) {
            return@withContext Result.failure(Exception("API ключ не настроен. Перейдите в Настройки и введите ключ."))
        }

        // Если выбран прокси Gemini, но введён ключ OpenRouter — предупреждаем
        if (!proxyUrl.isNullOrBlank() && proxyUrl.contains("proxy/gemini")) {
            // The Gemini proxy puts the key into the request URL, so a key with the OpenRouter
            // prefix is rejected here before any network call.
            if (apiKey.startsWith("sk-or-v1-")) {
                return@withContext Result.failure(Exception("Ключ OpenRouter (sk-or-v1-...) не подходит для прокси Gemini. Вставьте ключ Google Gemini (AIzaSy...) в Настройках или переключите режим на 'Без прокси'."))
            }
            return@withContext sendViaGeminiProxy(proxyUrl, apiKey, model, systemPrompt, history, userText, imageBase64)
        }

        // Exceptions thrown while building, sending or parsing are reworded by the catch below,
        // while the early returns inside this block are not exceptions and keep their own
        // messages.
        try {
            // Определяем базовый URL: если прокси задан — используем его, иначе OpenRouter URL
            val requestUrl = if (!proxyUrl.isNullOrBlank()) proxyUrl else "https://openrouter.ai/api/v1/chat/completions"

            val messages = mutableListOf<ApiMessage>()
            if (systemPrompt.isNotBlank()) {
                messages.add(ApiMessage("system", systemPrompt))
            }

            // Only the last 10 history pairs are sent, so with 25 stored turns the first 15 are
            // dropped. True maps to "user" and false maps to "assistant".
            history.takeLast(10).forEach { pair ->
                messages.add(ApiMessage(if (pair.first) "user" else "assistant", pair.second))
            }

            // With an image, the user message content becomes a two-part list (text first, then
            // the image as a JPEG data URL built from the raw base64) instead of a plain string.
            if (imageBase64 != null) {
                val content = listOf(
                    ContentPart("text", text = userText),
                    ContentPart("image_url", imageUrl = ImageUrl("data:image/jpeg;base64,$imageBase64"))
                )
                messages.add(ApiMessage("user", content = content))
            } else {
                messages.add(ApiMessage("user", userText))
            }

            // Temperature and the token cap are fixed for every OpenRouter or generic-proxy call.
            val requestBody = ChatCompletionRequest(
                model = model,
                messages = messages,
                temperature = 0.4,
                max_tokens = 2500
            )

            val jsonBody = gson.toJson(requestBody)

            val requestBuilder = Request.Builder()
                .url(requestUrl)
                .addHeader("HTTP-Referer", "https://app-site.example")
                .addHeader("X-Title", "FenvaVia AI Android")
                .post(jsonBody.toRequestBody(jsonMediaType))

            // Ключ, если задан, передаём в заголовке Authorization
            if (!apiKey.isBlank()) {
                // With a blank key, which is allowed only through a proxy, no Authorization header
                // is sent.
                requestBuilder.addHeader("Authorization", "Bearer $apiKey")
            }

            val request = requestBuilder.build()

            val response = client.newCall(request).execute()
            // string() reads the whole body once and closes it, so every later branch works only
            // with responseBody.
            val responseBody = response.body?.string()

            if (!response.isSuccessful || responseBody == null) {
                // A "User not found" error gets a specific hint, any other parsed message is
                // passed through, and an empty message falls back to the status code. A non-JSON
                // body, or a missing one (Gson returns null and reading its error field throws),
                // ends in the catch and yields the generic message with the code.
                val errorMsg = try {
                    val errorObj = gson.fromJson(responseBody, ApiErrorResponse::class.java)
                    val parsedMsg = errorObj.error?.message ?: ""
                    when {
                        parsedMsg.contains("User not found", ignoreCase = true) ->
                            "Ошибка OpenRouter: 'User not found'. Ключ OpenRouter не активен или исчерпан лимит. Вставьте свежий ключ или используйте ключ Gemini."
                        parsedMsg.isNotBlank() -> parsedMsg
                        else -> "Ошибка сервера (${response.code})"
                    }
                } catch (e: Exception) {
                    "Ошибка связи (${response.code})"
                }
                return@withContext Result.failure(IOException(errorMsg))
            }

            val completion = gson.fromJson(responseBody, ChatCompletionResponse::class.java)
            // Only the first choice is used, and contentAsString turns its message into text.
            val textResult = completion.choices?.firstOrNull()?.message?.contentAsString()

            if (textResult.isNullOrBlank()) {
                return@withContext Result.failure(Exception("Получен пустой ответ от ИИ"))
            }

            // A non-blank reply is returned trimmed of surrounding whitespace.
            Result.success(textResult.trim())

        } catch (e: Exception) {
            e.printStackTrace()
            // localizedMessage can be null, and then the message falls back to the internet/proxy
            // hint.
            Result.failure(Exception("Ошибка соединения: ${e.localizedMessage ?: "Проверьте интернет и прокси"}"))
        }
    }

    /**
     * Вызов Gemini через прокси с запасной моделью.
     * Преобразует обычный список сообщений истории в формат Gemini 'contents'.
     */
    private fun sendViaGeminiProxy(
        proxyBaseUrl: String,
        apiKey: String,
        model: String,
        systemPrompt: String,
        history: List<Pair<Boolean, String>>,
        userText: String,
        imageBase64: String?
    ): Result<String> {
        // This method blocks on the calling thread and is only called from inside sendMessage's
        // Dispatchers.IO context. Any exception is returned as a failure unchanged, not reworded.
        return try {
            // 1. Маппим выбранную модель приложения на модель Gemini API
            val targetModelName = when {
                // The checks run top to bottom and the first match wins. "gemini-3.7-pro" becomes
                // "gemini-3.7-flash". "gemini-2.0-pro" becomes the pro-exp model because "pro" is
                // tested before "2.0-flash". An unmatched "vendor/custom-model" becomes
                // "custom-model".
                model.contains("3.7") -> "gemini-3.7-flash"
                model.contains("3.5") -> "gemini-3.5-flash"
                model.contains("3.1") -> "gemini-3.1-pro"
                model.contains("flash-lite") || model.contains("lite") -> "gemini-2.0-flash-lite"
                model.contains("pro") -> "gemini-2.0-pro-exp-02-05"
                model.contains("2.0-flash") || model.contains("gemini-2.0") -> "gemini-2.0-flash"
                else -> model.substringAfterLast("/")
            }

            // 2. Формируем URL прокси: <прокси>/v1beta/models/MODEL:generateContent
            val sanitizedProxy = proxyBaseUrl.trimEnd('/')
            // trimEnd strips trailing slashes so that "base/" and "base" give the same path, and
            // the key travels as the "key" query parameter.
            val requestUrl = "${sanitizedProxy}/v1beta/models/${targetModelName}:generateContent?key=${apiKey}"

            // 3. Конвертируем историю в формат Gemini 'contents'
            val contentsList = mutableListOf<GeminiContent>()
            // Only the last 8 pairs are sent here, and Gemini's name for the assistant role is
            // "model".
            history.takeLast(8).forEach { pair ->
                val role = if (pair.first) "user" else "model"
                contentsList.add(GeminiContent(role = role, parts = listOf(GeminiPart(text = pair.second))))
            }

            // Добавляем текущий запрос (и изображение)
            val userParts = mutableListOf<GeminiPart>()
            // The text part always comes first, even when userText is blank, and the optional
            // image follows as inline JPEG data.
            userParts.add(GeminiPart(text = userText))
            if (imageBase64 != null) {
                userParts.add(GeminiPart(inline_data = GeminiInlineData("image/jpeg", imageBase64)))
            }
            contentsList.add(GeminiContent(role = "user", parts = userParts))

            // Системная инструкция
            val sysInstruction = if (systemPrompt.isNotBlank()) {
                // For a blank prompt systemInstruction stays null, and Gson omits null fields by
                // default, so the request carries no system instruction.
                GeminiSystemInstruction(parts = listOf(GeminiPart(text = systemPrompt)))
            } else null

            val requestBody = GeminiRequest(
                systemInstruction = sysInstruction,
                contents = contentsList
            )

            val jsonBody = gson.toJson(requestBody)
            val requestNative = Request.Builder()
                .url(requestUrl)
                .post(jsonBody.toRequestBody(jsonMediaType))
                .build()

            // Пробный запуск
            var response = client.newCall(requestNative).execute()
            // The primary body is read here, before the status is checked, so it is still
            // available if the failover below does not succeed.
            var bodyStr = response.body?.string()

            // 4. Failover: при 503 (High Demand), 429 (Rate Limit) или 404
            // повторяем запрос с запасной моделью gemini-3.7-flash
            if (response.code == 503 || response.code == 429 || response.code == 404) {
                // No retry happens when the primary model is already the fallback or
                // "gemini-2.0-flash". For example, "gemini-3.1-pro" answering 429 is resent once
                // to "gemini-3.7-flash" with the same JSON body.
                if (targetModelName != "gemini-3.7-flash" && targetModelName != "gemini-2.0-flash") {
                    val fallbackModelName = "gemini-3.7-flash"
                    val failoverUrl = "${sanitizedProxy}/v1beta/models/${fallbackModelName}:generateContent?key=${apiKey}"
                    val requestFailover = Request.Builder()
                        .url(failoverUrl)
                        .post(jsonBody.toRequestBody(jsonMediaType))
                        .build()
                    
                    val failoverResponse = client.newCall(requestFailover).execute()
                    // Only a successful failover replaces response and bodyStr. Otherwise the
                    // first attempt's status drives the error message below.
                    if (failoverResponse.isSuccessful) {
                        bodyStr = failoverResponse.body?.string()
                        response = failoverResponse
                    }
                }
            }

            if (response.isSuccessful && bodyStr != null) {
                val geminiResp = gson.fromJson(bodyStr, GeminiResponse::class.java)
                // Only the first text part of the first candidate is returned.
                val resultText = geminiResp.candidates?.firstOrNull()
                    ?.content?.parts?.firstOrNull()?.text

                if (!resultText.isNullOrBlank()) {
                    Result.success(resultText.trim())
                } else {
                    Result.failure(Exception("Пустой ответ от Gemini через прокси"))
                }
            } else {
                // Формируем понятное сообщение об ошибке
                val statusCode = response.code
                // The known status codes map to specific hints, and any other code gets a generic
                // message that includes the number.
                val customErrorMsg = when (statusCode) {
                    400 -> "Неверный запрос (400): Проверьте правильность API ключа Gemini."
                    403 -> "Доступ запрещен (403): Проверьте статус ключа в Google AI Studio."
                    404 -> "Модель недоступна (404). Выберите Gemini 3.7 Flash или Gemini 2.0 Flash."
                    429 -> "Превышен лимит запросов Google Gemini (429 Rate Limit). Подождите 1 минуту."
                    503 -> "Сервер Google временно перегружен (503 High Demand). Повторите через 5 секунд."
                    else -> "Ошибка сервера Gemini ($statusCode)"
                }
                Result.failure(IOException(customErrorMsg))
            }
        } catch (e: Exception) {
            // Network and JSON errors are passed back as they are, unlike sendMessage, which wraps
            // them in a connection-error message.
            Result.failure(e)
        }
    }
}
