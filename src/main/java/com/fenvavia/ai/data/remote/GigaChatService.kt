/*
 * Sends one chat turn to GigaChat and returns the reply text. sendMessage first gets a bearer
 * token through getAccessToken, which exchanges the authorization key at the OAuth endpoint. The
 * token is cached with its expiry and key in three mutable fields. sendMessage then builds the
 * message list and posts it to the chat endpoint. Every outcome is a Result, and errorText pulls
 * the server's error text out of failed replies.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Сбер GigaChat: авторизационный ключ меняется на токен доступа, затем запрос к chat/completions.
 * The calls block, so the caller runs them on Dispatchers.IO (OpenRouterService does).
 */
class GigaChatService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Токен кэшируется до expires_at, для того ключа, которым он получен
    private var accessToken: String? = null
    private var tokenExpiresAt = 0L
    private var tokenAuthKey: String? = null

    companion object {
        const val OAUTH_URL = "https://ngw.devices.sberbank.ru:9443/api/v2/oauth"
        const val CHAT_URL = "https://gigachat.devices.sberbank.ru/api/v1/chat/completions"
        const val SCOPE = "GIGACHAT_API_PERS"
    }

    fun sendMessage(
        apiKey: String,
        model: String,
        systemPrompt: String,
        history: List<Pair<Boolean, String>>,
        userText: String
    ): Result<String> {
        return try {
            // The key is trimmed before the cache comparison. getOrElse returns the token failure
            // straight out of sendMessage, without the connection-error wrapping.
            val token = getAccessToken(apiKey.trim()).getOrElse { return Result.failure(it) }

            // With 15 history pairs, only pairs 6 to 15 are sent. A blank systemPrompt adds no
            // system message, and a pair whose first value is true becomes a user turn.
            val messages = mutableListOf<GigaChatMessage>()
            if (systemPrompt.isNotBlank()) {
                messages.add(GigaChatMessage("system", systemPrompt))
            }
            // Как и для OpenRouter, уходят последние 10 сообщений истории
            history.takeLast(10).forEach { pair ->
                messages.add(GigaChatMessage(if (pair.first) "user" else "assistant", pair.second))
            }
            // The new text goes last, after the history, so it is the latest user turn.
            messages.add(GigaChatMessage("user", userText))

            val jsonBody = gson.toJson(GigaChatRequest(model = model, messages = messages))
            val request = Request.Builder()
                .url(CHAT_URL)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "application/json")
                .post(jsonBody.toRequestBody(jsonMediaType))
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                // Example: a 401 whose body carries {"message":"Unauthorized"} becomes "Ошибка
                // GigaChat (401): Unauthorized".
                if (!response.isSuccessful || responseBody == null) {
                    return Result.failure(IOException("Ошибка GigaChat (${response.code})${errorText(responseBody)}"))
                }
                // The reply text is choices[0].message.content. Malformed JSON throws here and
                // ends in the connection-error catch.
                val text = gson.fromJson(responseBody, GigaChatResponse::class.java)
                    ?.choices?.firstOrNull()?.message?.content
                if (text.isNullOrBlank()) {
                    Result.failure(Exception("Получен пустой ответ от GigaChat"))
                } else {
                    Result.success(text.trim())
                }
            }
        } catch (e: Exception) {
            // Any exception, from the network or from parsing, ends here; failures returned
            // earlier skip this wrapping.
            Result.failure(Exception("Ошибка соединения с GigaChat: ${e.localizedMessage ?: "Проверьте интернет"}"))
        }
    }

    /**
     * Returns the cached token while it is valid, otherwise asks the OAuth endpoint for a new one.
     */
    private fun getAccessToken(authKey: String): Result<String> {
        // A cache hit needs a token, the same key and a clock reading before tokenExpiresAt. That
        // value is compared with currentTimeMillis, so it is read as epoch milliseconds. Changing
        // the key forces a new token.
        val cached = accessToken
        if (cached != null && tokenAuthKey == authKey && System.currentTimeMillis() < tokenExpiresAt) {
            return Result.success(cached)
        }

        // Each token request carries a new random RqUID.
        val request = Request.Builder()
            .url(OAUTH_URL)
            .addHeader("Authorization", "Basic $authKey")
            .addHeader("RqUID", UUID.randomUUID().toString())
            .addHeader("Accept", "application/json")
            .post(FormBody.Builder().add("scope", SCOPE).build())
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (!response.isSuccessful || responseBody == null) {
                return Result.failure(IOException("Ошибка авторизации GigaChat (${response.code})${errorText(responseBody)}. Проверьте Авторизационные данные в Настройках."))
            }
            val tokenResponse = gson.fromJson(responseBody, GigaChatTokenResponse::class.java)
            val token = tokenResponse?.accessToken
            if (token.isNullOrBlank()) {
                return Result.failure(Exception("GigaChat не выдал токен доступа"))
            }
            // The cache fields change only after a usable token arrives, so a failed request
            // leaves the previous values in place.
            accessToken = token
            tokenExpiresAt = tokenResponse.expiresAt
            tokenAuthKey = authKey
            return Result.success(token)
        }
    }

    /**
     * ": <message>" from a JSON error body such as {"code":..,"message":".."}, or "" when there is
     * none.
     */
    private fun errorText(body: String?): String {
        val message = try {
            if (body.isNullOrBlank()) "" else JSONObject(body).optString("message")
        } catch (e: Exception) {
            ""
        }
        return if (message.isBlank()) "" else ": $message"
    }
}
