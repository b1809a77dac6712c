/*
 * Holds the state of a parts search by text and/or photo, reading the repository and preferences
 * from the application object. onQueryChanged and setSelectedPhoto fill the inputs, searchParts
 * reads them and runs the repository lookup in viewModelScope, and the outcome goes to
 * searchResult or errorMessage. saveCurrentResultAsPart reads the current result and photo, so it
 * should run after a search and before clearSearchResult wipes them. savedParts stays collected
 * only while the UI subscribes, plus five seconds.
 */
package com.fenvavia.ai.presentation.parts

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.local.entity.SavedPartEntity
import com.fenvavia.ai.data.repository.PartsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PartsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException at construction if the running Application is not
     * FenvaViaApp.
     */
    private val app = application as FenvaViaApp
    /**
     * Both dependencies come from the application instance instead of being built here.
     */
    private val partsRepository = app.partsRepository
    private val preferencesManager = app.preferencesManager

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedPhotoUri = MutableStateFlow<Uri?>(null)
    val selectedPhotoUri: StateFlow<Uri?> = _selectedPhotoUri.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searchResult = MutableStateFlow<String?>(null)
    val searchResult: StateFlow<String?> = _searchResult.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Exposed directly from preferencesManager, so it reflects whatever that flow emits.
     */
    val carProfile: StateFlow<String> = preferencesManager.carProfile

    //Выбранная страна
    val selectedCountry = preferencesManager.selectedCountry

    //Метод смены страны
    fun setCountry(countryCode: String) {
        preferencesManager.setSelectedCountry(countryCode)
    }

    // Список сохраненных запчастей
    val savedParts = partsRepository.getSavedParts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun onQueryChanged(query: String) {
        _searchQuery.value = query
    }

    fun setSelectedPhoto(uri: Uri?) {
        _selectedPhotoUri.value = uri
    }

    fun clearPhoto() {
        _selectedPhotoUri.value = null
    }

    /**
     * isLoading is left as it is, so a search still running will set searchResult or errorMessage
     * again when it finishes.
     */
    fun clearSearchResult() {
        _searchResult.value = null
        _searchQuery.value = ""
        _selectedPhotoUri.value = null
        _errorMessage.value = null
    }

    //Поиск запчастей (текст и/или изображение)
    fun searchParts() {
        // Trimming makes a query of only spaces empty, e.g. "  " becomes "".
        val query = _searchQuery.value.trim()
        val uri = _selectedPhotoUri.value

        // With neither text nor photo the call does nothing and sets no error.
        if (query.isBlank() && uri == null) return

        // 🔐 ПРОВЕРКА: Если есть фото - нужно проверить доступ
        if (uri != null && !preferencesManager.canUseServerAi()) {
            // Only a photo search is gated; a text-only search goes ahead whatever canUseServerAi
            // returns.
            _errorMessage.value =
                "📸 Распознавание деталей по фото доступно в тарифе PRO+ (или во время 3-х дней триала). " +
                        "В бесплатной версии доступен поиск по артикулу."
            return
        }

        _isLoading.value = true
        // Clearing the old error here keeps a stale message from showing beside the new loading
        // state.
        _errorMessage.value = null

        viewModelScope.launch {
            val result = partsRepository.findPartsByQuery(query, uri)
            // Loading is cleared before the result is inspected, so it ends on both success and
            // failure; on failure the previous searchResult stays.
            _isLoading.value = false

            result.onSuccess { result ->
                _searchResult.value = result
            }

            // A null localizedMessage falls back to a fixed message.
            result.onFailure { error ->
                _errorMessage.value = error.localizedMessage ?: "Ошибка при поиске запчасти"
            }
        }
    }

    // Сохранение текущего результата поиска в БД
    fun saveCurrentResultAsPart(partNumber: String, name: String) {
        viewModelScope.launch {
            // Blank partNumber or name get fixed defaults, notes are the current result (empty if
            // none), and the photo Uri is stored as its string form.
            val part = SavedPartEntity(
                partNumber = partNumber.ifBlank { "Артикул из поиска" },
                name = name.ifBlank { "Автозапчасть" },
                carCompatibility = preferencesManager.loadCarProfile(),
                notes = _searchResult.value ?: "",
                photoUri = _selectedPhotoUri.value?.toString()
            )
            partsRepository.savePart(part)
        }
    }

    fun deleteSavedPart(id: Long) {
        viewModelScope.launch {
            partsRepository.deletePart(id)
        }
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }
}
