/*
 * Stores one JSON backup in Google Drive's hidden app data folder, using a bearer token from
 * exchangeCodeForToken. uploadBackup and downloadBackup both normalize the token and then call
 * findBackupFileId. Upload creates or overwrites the file depending on that result, and download
 * fails when no file exists. Every call runs on Dispatchers.IO and returns a Result. Caught
 * exceptions are returned as they are, and errorText shortens Drive error bodies.
 */
package com.fenvavia.ai.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backup is one file in the Drive appDataFolder: it is found by name, created by a multipart
 * upload the first time and overwritten by a media upload after that.
 */
class GoogleDriveService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    companion object {
        const val CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID"
        const val TOKEN_URL = "https://oauth2.googleapis.com/token"
        const val BACKUP_FILENAME = "fenvavia_backup.json"
        // Listing and content downloads use FILES_URL; content writes go to UPLOAD_URL.
        const val FILES_URL = "https://www.googleapis.com/drive/v3/files"
        const val UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files"
    }

    /**
     * Меняет код авторизации Google на токен доступа.
     */
    suspend fun exchangeCodeForToken(code: String, redirectUri: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Standard OAuth authorization-code grant form; redirectUri must match the one used to
            // obtain the code.
            val form = FormBody.Builder()
                .add("code", code)
                .add("client_id", CLIENT_ID)
                .add("redirect_uri", redirectUri)
                .add("grant_type", "authorization_code")
                .build()
            val req = Request.Builder().url(TOKEN_URL).post(form).build()

            val res = client.newCall(req).execute()
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                // Google отвечает {error, error_description}
                val errText = try {
                    // error_description wins over the short error code, so
                    // {"error":"invalid_grant"} alone gives "invalid_grant". A non-JSON body is
                    // shown as it is.
                    val json = JSONObject(body)
                    json.optString("error_description").ifBlank { json.optString("error") }
                } catch (e: Exception) {
                    body
                }
                return@withContext Result.failure(Exception("Ошибка авторизации Google (${res.code}): $errText"))
            }

            // A 2xx body that is not JSON throws here and is returned as that exception.
            val token = JSONObject(body).optString("access_token")
            if (token.isBlank()) {
                return@withContext Result.failure(Exception("Google не вернул токен доступа"))
            }
            Result.success(token)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadBackup(token: String, jsonContent: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Surrounding whitespace and one leading "Bearer " are removed, so "  Bearer abc "
            // becomes "abc". A blank result fails before any request is made.
            val cleanToken = token.trim().removePrefix("Bearer ")
            if (cleanToken.isBlank()) {
                return@withContext Result.failure(Exception("Токен Google Диска не указан"))
            }

            // A failed listing throws here, so no upload is tried when the lookup fails.
            val fileId = findBackupFileId(cleanToken)
            val req = if (fileId == null) {
                // Первая выгрузка: метаданные и содержимое одним multipart/related запросом
                val metadata = JSONObject()
                    .put("name", BACKUP_FILENAME)
                    .put("parents", JSONArray().put("appDataFolder"))
                    .toString()
                // In a Drive multipart upload, the metadata must be the first part and the content
                // the second.
                val body = MultipartBody.Builder()
                    .setType("multipart/related".toMediaType())
                    .addPart(metadata.toRequestBody(jsonMediaType))
                    .addPart(jsonContent.toRequestBody(jsonMediaType))
                    .build()
                Request.Builder()
                    .url("$UPLOAD_URL?uploadType=multipart")
                    .addHeader("Authorization", "Bearer $cleanToken")
                    .post(body)
                    .build()
            } else {
                // PATCH with uploadType=media replaces only the content; the name, parent and id
                // stay the same.
                Request.Builder()
                    .url("$UPLOAD_URL/$fileId?uploadType=media")
                    .addHeader("Authorization", "Bearer $cleanToken")
                    .patch(jsonContent.toRequestBody(jsonMediaType))
                    .build()
            }

            // The request runs only after the lookup, so each upload makes two calls.
            val res = client.newCall(req).execute()
            // Тело читается всегда: string() и закрывает ответ
            val resBody = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                return@withContext Result.failure(Exception("Ошибка сохранения на Google Диск (${res.code}): ${errorText(resBody)}"))
            }

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun downloadBackup(token: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val cleanToken = token.trim().removePrefix("Bearer ")
            if (cleanToken.isBlank()) {
                return@withContext Result.failure(Exception("Токен Google Диска не указан"))
            }

            val fileId = findBackupFileId(cleanToken)
                ?: return@withContext Result.failure(Exception("Файл бэкапа на Google Диске еще не создан. Сначала выгрузите данные на Диск."))

            val req = Request.Builder()
                .url("$FILES_URL/$fileId?alt=media")
                .addHeader("Authorization", "Bearer $cleanToken")
                .get()
                .build()

            // On failure the body is read for its error text; on success it becomes the result, or
            // "" when there is no body.
            val res = client.newCall(req).execute()
            if (!res.isSuccessful) {
                val errBody = res.body?.string() ?: ""
                return@withContext Result.failure(Exception("Ошибка загрузки содержимого (${res.code}): ${errorText(errBody)}"))
            }

            Result.success(res.body?.string() ?: "")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Id of the backup file in appDataFolder, or null when there is none. A failed listing throws,
     * and the caller's catch turns it into a failure.
     */
    private fun findBackupFileId(token: String): String? {
        // %3D is an encoded =, so the query is name='fenvavia_backup.json' within appDataFolder,
        // and fields cuts the reply down to id and name.
        val req = Request.Builder()
            .url("$FILES_URL?spaces=appDataFolder&q=name%3D'$BACKUP_FILENAME'&fields=files(id,name)")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        val res = client.newCall(req).execute()
        val body = res.body?.string() ?: ""
        if (!res.isSuccessful) {
            throw Exception("Ошибка Google Диска (${res.code}): ${errorText(body)}")
        }

        // When several files share that name, the first one listed is used. A missing array, an
        // empty list or a blank id all give null.
        val files = JSONObject(body).optJSONArray("files") ?: return null
        if (files.length() == 0) return null
        return files.getJSONObject(0).optString("id").ifBlank { null }
    }

    /**
     * error.message of a Drive error body {error:{code,message}}, or the body as it is.
     */
    private fun errorText(body: String): String {
        return try {
            // Example: {"error":{"code":401,"message":"Invalid Credentials"}} gives "Invalid
            // Credentials". A blank message or a missing error object gives the whole body.
            JSONObject(body).optJSONObject("error")?.optString("message")?.ifBlank { null } ?: body
        } catch (e: Exception) {
            body
        }
    }
}
