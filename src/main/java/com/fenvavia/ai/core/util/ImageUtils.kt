package com.fenvavia.ai.core.util

import android.content.Context
import android.net.Uri
import android.util.Base64

object ImageUtils {
    /**
     * Байты изображения в Base64 одной строкой, или null, если его не удалось прочитать.
     */
    fun uriToBase64(context: Context, uri: Uri): String? = try {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP)
        }
    } catch (e: Exception) {
        null
    }
}
