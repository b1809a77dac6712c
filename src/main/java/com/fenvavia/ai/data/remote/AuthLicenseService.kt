/*
 * Talks to the app's auth server in JSON. sendCode and verifyCode POST a body, and checkLicense
 * sends a GET with the email in the query. Each call runs blocking OkHttp on Dispatchers.IO, reads
 * the body as text, parses it through parse and returns a Result instead of throwing. All three
 * share one client and one Gson.
 */
package com.fenvavia.ai.data.remote

import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Вход по коду с почты и проверка лицензии PRO / PRO+ на сервере приложения. A reply with
 * success=false, an error or a non-2xx status is a failure carrying the server's text.
 */
class AuthLicenseService {
    /**
     * A server that does not answer fails after 15 s to connect or 20 s on a read or write, and
     * ends in the connection-error branch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    companion object {
        // Тот же сервер, что и у встроенного прокси (PreferencesManager.BUILTIN_PROXY_URL)
        const val BASE_URL = "https://ai-proxy.example/api/"
    }

    /**
     * Просит сервер отправить код на почту; возвращает сообщение сервера.
     */
    suspend fun sendCode(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${BASE_URL}auth/send-code")
                .post(gson.toJson(mapOf("email" to email)).toRequestBody(jsonMediaType))
                .build()

            val res = client.newCall(req).execute()
            // string() reads the whole body and closes the response; a missing body stays null,
            // and parse turns it into null as well.
            val body = res.body?.string()
            val parsed = parse(body, SendCodeResponse::class.java)
            // Example: a 500 with an HTML page parses to null, so the message is the status
            // fallback. A 200 with {"success":false,"error":"..."} fails with the server's error
            // text.
            if (!res.isSuccessful || parsed == null || !parsed.success || parsed.error != null) {
                return@withContext Result.failure(Exception(parsed?.error ?: "Ошибка сервера (${res.code})"))
            }
            // A reply with no message falls back to a local text that names the email.
            Result.success(parsed.message ?: "Код отправлен на $email")
        } catch (e: Exception) {
            // Network errors and timeouts end here, and the server's text is never shown in this
            // branch.
            Result.failure(Exception("Ошибка соединения: ${e.localizedMessage ?: "Проверьте интернет"}"))
        }
    }

    suspend fun verifyCode(email: String, code: String, deviceId: String): Result<VerifyCodeResponse> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${BASE_URL}auth/verify-code")
                .post(gson.toJson(VerifyCodeRequest(email, code, deviceId)).toRequestBody(jsonMediaType))
                .build()

            val res = client.newCall(req).execute()
            val body = res.body?.string()
            val parsed = parse(body, VerifyCodeResponse::class.java)
            if (!res.isSuccessful || parsed == null || !parsed.success || parsed.error != null) {
                return@withContext Result.failure(Exception(parsed?.error ?: "Ошибка сервера (${res.code})"))
            }
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка соединения: ${e.localizedMessage ?: "Проверьте интернет"}"))
        }
    }

    suspend fun checkLicense(email: String): Result<LicenseCheckResponse> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${BASE_URL}license/check?email=${URLEncoder.encode(email, "UTF-8")}")
                .get()
                .build()

            val res = client.newCall(req).execute()
            val body = res.body?.string()
            val parsed = parse(body, LicenseCheckResponse::class.java)
            // Only the status, the parse and error are checked here; the two auth calls also
            // require success to be true.
            if (!res.isSuccessful || parsed == null || parsed.error != null) {
                return@withContext Result.failure(Exception(parsed?.error ?: "Ошибка сервера (${res.code})"))
            }
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(Exception("Ошибка соединения: ${e.localizedMessage ?: "Проверьте интернет"}"))
        }
    }

    /**
     * null for a missing or non-JSON body, so the caller falls back to the status code.
     */
    private fun <T> parse(body: String?, type: Class<T>): T? = try {
        // Malformed JSON makes Gson throw, and the catch turns that into null as well.
        if (body.isNullOrBlank()) null else gson.fromJson(body, type)
    } catch (e: Exception) {
        null
    }
}
