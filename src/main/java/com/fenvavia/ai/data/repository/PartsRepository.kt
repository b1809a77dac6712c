/*
 * Serves saved parts from local storage and runs two one-off AI lookups: a part search by text or
 * photo, and an OBD-II trouble-code diagnosis. Storage calls pass straight to the DAO, with writes
 * moved to the IO dispatcher. Each lookup reads the key, model, car profile and proxy from
 * preferences, builds a car-aware system prompt, and sends one message through OpenRouterService,
 * returning its Result as the method's value.
 */
package com.fenvavia.ai.data.repository

import android.content.Context
import android.net.Uri
import com.fenvavia.ai.core.util.ImageUtils
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.local.dao.SavedPartDao
import com.fenvavia.ai.data.local.entity.SavedPartEntity
import com.fenvavia.ai.data.remote.OpenRouterService
import com.fenvavia.ai.domain.prompt.MechanicPrompts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class PartsRepository(
    private val context: Context,
    private val savedPartDao: SavedPartDao,
    private val preferencesManager: PreferencesManager,
    private val openRouterService: OpenRouterService = OpenRouterService()
) {
    fun getSavedParts(): Flow<List<SavedPartEntity>> = savedPartDao.getAllSavedParts()

    suspend fun savePart(part: SavedPartEntity): Long = withContext(Dispatchers.IO) {
        savedPartDao.insertPart(part)
    }

    suspend fun deletePart(id: Long): Unit = withContext(Dispatchers.IO) {
        savedPartDao.deletePart(id)
    }

    suspend fun findPartsByQuery(query: String, photoUri: Uri? = null): Result<String> = withContext(Dispatchers.IO) {
        val apiKey = preferencesManager.getEffectiveApiKey()
        val model = preferencesManager.loadSelectedModel()
        val car = preferencesManager.loadCarProfile()
        val systemPrompt = MechanicPrompts.getPartsFinderPrompt(car)
        
        // A null photoUri skips conversion, so the request is text-only; whatever uriToBase64
        // returns is passed on unchecked.
        val base64Photo = photoUri?.let { ImageUtils.uriToBase64(context, it) }
        
        // A blank query, such as "" or "  ", selects the photo-identification wording whether or
        // not photoUri was given.
        val userQuery = if (query.isNotBlank()) {
            "Найди подробную информацию, OEM и надежные аналоги для детали с номером / описанием: $query"
        } else {
            "Определи запчасть по фото, найди ее каталожный номер, оригинальный OEM артикул и качественные аналоги."
        }
        
        // With an empty history, each search is a single-turn request that is unaware of earlier
        // ones.
        openRouterService.sendMessage(
            apiKey = apiKey,
            model = model,
            systemPrompt = systemPrompt,
            history = emptyList(),
            userText = userQuery,
            imageBase64 = base64Photo,
            proxyUrl = preferencesManager.getEffectiveProxyUrl()
        )
    }

    /**
     * The dtcCode goes into both the system prompt and the user text exactly as given, with no
     * trimming or format check.
     */
    suspend fun diagnoseDtcCode(dtcCode: String): Result<String> = withContext(Dispatchers.IO) {
        val apiKey = preferencesManager.getEffectiveApiKey()
        val model = preferencesManager.loadSelectedModel()
        val car = preferencesManager.loadCarProfile()
        val systemPrompt = MechanicPrompts.getDtcDiagnosticPrompt(dtcCode, car)
        
        openRouterService.sendMessage(
            apiKey = apiKey,
            model = model,
            systemPrompt = systemPrompt,
            history = emptyList(),
            userText = "Расшифруй и дай пошаговую диагностику ошибки OBD-II: $dtcCode",
            imageBase64 = null,
            proxyUrl = preferencesManager.getEffectiveProxyUrl()
        )
    }
}
