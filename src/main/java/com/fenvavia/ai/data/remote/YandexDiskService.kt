/*
 * Saves and restores a single JSON backup on Yandex Disk through its REST API, with one OkHttp
 * client shared by both operations. Upload and download each run on the IO dispatcher and take two
 * steps. First they ask cloud-api for a one-time href, sending the OAuth token. Then they PUT or
 * GET that href without an Authorization header. HTTP errors and caught exceptions come back as
 * Result.failure instead of propagating, so callers only inspect the Result.
 */
package com.fenvavia.ai.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class YandexDiskService {
    /**
     * Connect times out after 15 s, and reads and writes after 20 s, for every request below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    companion object {
        const val CLIENT_ID = "YOUR_YANDEX_CLIENT_ID"
        const val OAUTH_AUTH_URL = "https://oauth.yandex.ru/authorize?response_type=token&client_id=$CLIENT_ID"
        // The app: prefix places the file in the application's own Disk folder, and both methods
        // use this same path.
        const val BACKUP_FILENAME = "app:/fenvavia_backup.json"
    }

    /**
     * Result carries true on success. The token may arrive with an "OAuth " or "Bearer " scheme
     * prefix.
     */
    suspend fun uploadBackup(token: String, jsonContent: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Prefixes are stripped in order. "  OAuth Bearer abc " becomes "abc", but "Bearer
            // OAuth abc" leaves "OAuth abc".
            val cleanToken = token.trim().removePrefix("OAuth ").removePrefix("Bearer ")
            if (cleanToken.isBlank()) {
                return@withContext Result.failure(Exception("Токен Яндекс Диска не указан"))
            }

            // overwrite=true replaces an earlier backup instead of failing when the file exists.
            val getUploadUrlReq = Request.Builder()
                .url("https://cloud-api.yandex.net/v1/disk/resources/upload?path=$BACKUP_FILENAME&overwrite=true")
                .addHeader("Authorization", "OAuth $cleanToken")
                .get()
                .build()

            val urlRes = client.newCall(getUploadUrlReq).execute()
            if (!urlRes.isSuccessful) {
                val errBody = urlRes.body?.string() ?: ""
                return@withContext Result.failure(Exception("Ошибка Яндекс Диска (${urlRes.code}): $errBody"))
            }

            val urlBody = urlRes.body?.string() ?: ""
            val urlJson = JSONObject(urlBody)
            // optString yields "" when href is absent, so the blank check below also covers a
            // missing key.
            val uploadHref = urlJson.optString("href")

            if (uploadHref.isNullOrBlank()) {
                return@withContext Result.failure(Exception("Не удалось получить ссылку для загрузки файла на Диск"))
            }

            // Загружаем JSON файл
            val mediaType = "application/json; charset=utf-8".toMediaType()
            // The href returned by the API already authorizes the upload, so this request carries
            // no token.
            val fileBody = jsonContent.toRequestBody(mediaType)
            val putReq = Request.Builder()
                .url(uploadHref)
                .put(fileBody)
                .build()

            val putRes = client.newCall(putReq).execute()
            // Any 2xx status passes this check.
            if (!putRes.isSuccessful && putRes.code != 201 && putRes.code != 200) {
                val errBody = putRes.body?.string() ?: ""
                return@withContext Result.failure(Exception("Ошибка сохранения на Диск (${putRes.code}): $errBody"))
            }
            putRes.close()

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun downloadBackup(token: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val cleanToken = token.trim().removePrefix("OAuth ").removePrefix("Bearer ")
            if (cleanToken.isBlank()) {
                return@withContext Result.failure(Exception("Токен Яндекс Диска не указан"))
            }

            // Получаем ссылку на скачивание файла
            val getDownloadUrlReq = Request.Builder()
                .url("https://cloud-api.yandex.net/v1/disk/resources/download?path=$BACKUP_FILENAME")
                .addHeader("Authorization", "OAuth $cleanToken")
                .get()
                .build()

            val urlRes = client.newCall(getDownloadUrlReq).execute()
            if (!urlRes.isSuccessful) {
                // A 404 means no backup has been uploaded yet, so it gets its own message telling
                // the user to upload first.
                if (urlRes.code == 404) {
                    urlRes.close()
                    return@withContext Result.failure(Exception("Файл бэкапа на Яндекс Диске еще не создан. Нажмите 'Выгрузить на Диск'."))
                }
                val errBody = urlRes.body?.string() ?: ""
                return@withContext Result.failure(Exception("Ошибка чтения Диска (${urlRes.code}): $errBody"))
            }

            val urlBody = urlRes.body?.string() ?: ""
            val urlJson = JSONObject(urlBody)
            val downloadHref = urlJson.optString("href")

            if (downloadHref.isNullOrBlank()) {
                return@withContext Result.failure(Exception("Не удалось получить ссылку для скачивания файла"))
            }

            val getFileReq = Request.Builder()
                .url(downloadHref)
                .get()
                .build()

            // OkHttp follows redirects by default, so a redirecting href still ends at the file
            // content.
            val fileRes = client.newCall(getFileReq).execute()
            if (!fileRes.isSuccessful) {
                val errBody = fileRes.body?.string() ?: ""
                return@withContext Result.failure(Exception("Ошибка загрузки содержимого (${fileRes.code}): $errBody"))
            }

            // The raw text is returned unparsed. An empty body yields an empty string, not a
            // failure.
            val content = fileRes.body?.string() ?: ""
            Result.success(content)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
