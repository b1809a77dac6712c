/*
 * Holds the UI state of a chat screen and routes user actions to the chat repository. Each piece
 * of screen state is a private MutableStateFlow exposed read-only. The message list follows the
 * active session id through flatMapLatest, so switching sessions swaps the observed query. Sending
 * reads the input text, selected image and session id, checks the server-AI entitlement, clears
 * the inputs and then calls the repository in viewModelScope, reporting failures through
 * errorMessage. Voice recognition fills the input field, and the speech manager lives and dies
 * with this ViewModel.
 */
package com.fenvavia.ai.presentation.chat

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.core.util.VoiceSpeechManager
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.local.entity.ChatMessageEntity
import com.fenvavia.ai.data.repository.ChatRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws at construction if the running Application is not FenvaViaApp; the
     * repository and preferences both come from that app instance.
     */
    private val app = application as FenvaViaApp
    private val chatRepository: ChatRepository = app.chatRepository
    private val preferencesManager: PreferencesManager = app.preferencesManager
    private val voiceSpeechManager = VoiceSpeechManager(application)

    /**
     * -1 marks that no session has been loaded yet; sendMessage and clearCurrentChat ignore any id
     * of 0 or less.
     */
    private val _activeSessionId = MutableStateFlow<Long>(-1L)
    val activeSessionId: StateFlow<Long> = _activeSessionId.asStateFlow()

    private val _inputText = MutableStateFlow<String>("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    private val _selectedImageUri = MutableStateFlow<Uri?>(null)
    val selectedImageUri: StateFlow<Uri?> = _selectedImageUri.asStateFlow()

    private val _isLoading = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _showClearDialog = MutableStateFlow<Boolean>(false)
    val showClearDialog: StateFlow<Boolean> = _showClearDialog.asStateFlow()

    private val _showSaveNotification = MutableStateFlow<Boolean>(false)
    val showSaveNotification: StateFlow<Boolean> = _showSaveNotification.asStateFlow()

    // Trigger for showing upgrade paywall
    private val _showUpgradePaywall = MutableStateFlow<Boolean>(false)
    val showUpgradePaywall: StateFlow<Boolean> = _showUpgradePaywall.asStateFlow()

    // Current message list for the active session
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<ChatMessageEntity>> = _activeSessionId
        .flatMapLatest { id ->
            chatRepository.getMessagesForSession(id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val carProfile: StateFlow<String?> = preferencesManager.carProfile
    val isPro: StateFlow<Boolean> = preferencesManager.isPro
    val isProPlus: StateFlow<Boolean> = preferencesManager.isProPlus

    init {
        loadOrCreateActiveSession()
    }

    fun getVoiceSpeechManager(): VoiceSpeechManager = voiceSpeechManager

    fun isTrialActive(): Boolean = preferencesManager.isTrialActive()

    fun getTrialDaysLeft(): Int = preferencesManager.getTrialDaysLeft()

    fun canUseServerAi(): Boolean = preferencesManager.canUseServerAi()

    /**
     * A given sessionId is used as it is, with no check; otherwise the repository picks or creates
     * one. The chosen id is also stored in preferences.
     */
    fun loadOrCreateActiveSession(sessionId: Long? = null) {
        viewModelScope.launch {
            val id = sessionId ?: chatRepository.getOrCreateActiveSession()
            _activeSessionId.value = id
            preferencesManager.setActiveSessionId(id)
        }
    }

    /**
     * Switching the id makes messages follow the new, empty session, and any draft text and image
     * are discarded.
     */
    fun createNewChat() {
        viewModelScope.launch {
            val newId = chatRepository.createNewSession("Диагностика авто")
            _activeSessionId.value = newId
            _inputText.value = ""
            _selectedImageUri.value = null
        }
    }

    fun onTextChanged(newText: String) {
        _inputText.value = newText
    }

    fun setSelectedImage(uri: Uri?) {
        _selectedImageUri.value = uri
    }

    fun clearSelectedImage() {
        _selectedImageUri.value = null
    }

    /**
     * If the paywall blocks the send, the suggestion stays in the input field, because sendMessage
     * returns before clearing it.
     */
    fun onSuggestionSelected(suggestion: String) {
        _inputText.value = suggestion
        sendMessage()
    }

    // --- Voice Mode ---
    fun toggleVoiceInput() {
        if (voiceSpeechManager.isListening.value) {
            voiceSpeechManager.stopListening()
        } else {
            voiceSpeechManager.startListening { recognizedText ->
                // Populate the text field so the user can review/edit before sending
                _inputText.value = recognizedText
            }
        }
    }

    fun sendMessage(isVoice: Boolean = false) {
        // All three values are captured before launching, so the input reset below cannot change
        // what is sent.
        val textToSend = _inputText.value.trim()
        val uriToSend = _selectedImageUri.value
        val sessionId = _activeSessionId.value

        // Example: blank text with no image, or an id still at -1 while the session loads, returns
        // silently with no state change.
        if ((textToSend.isBlank() && uriToSend == null) || sessionId <= 0) return

        // Entitlement Gate
        if (!preferencesManager.canUseServerAi()) {
            _showUpgradePaywall.value = true
            return
        }

        // An image sent without text gets a fixed prompt asking the model to inspect the
        // photographed part; otherwise the trimmed text is sent.
        val finalPrompt = if (textToSend.isBlank() && uriToSend != null) {
            "Пожалуйста, осмотри фото этой детали/узла. Определи состояние, возможные неисправности, артикул и дай рекомендации по ремонту."
        } else {
            textToSend
        }

        // Reset input
        _inputText.value = ""
        _selectedImageUri.value = null
        _isLoading.value = true
        _errorMessage.value = null

        // Stop listening if active
        if (voiceSpeechManager.isListening.value) {
            voiceSpeechManager.stopListening()
        }

        viewModelScope.launch {
            val result = chatRepository.sendMessage(sessionId, finalPrompt, uriToSend, isVoice)
            // Loading ends on both success and failure; on success nothing else changes here.
            _isLoading.value = false
            // The fallback text is used when the exception has no localized message.
            result.onFailure { error ->
                _errorMessage.value = error.localizedMessage ?: "Ошибка связи с ИИ"
            }
        }
    }

    fun dismissPaywall() {
        _showUpgradePaywall.value = false
    }

    fun showClearConfirm(show: Boolean) {
        _showClearDialog.value = show
    }

    fun clearCurrentChat() {
        val sessionId = _activeSessionId.value
        // With no valid session the dialog flag is left as it is.
        if (sessionId > 0) {
            viewModelScope.launch {
                chatRepository.clearSessionMessages(sessionId)
                _showClearDialog.value = false
            }
        }
    }

    fun saveCurrentChat() {
        // Only shows a "Save" notification
        _showSaveNotification.value = true
    }

    fun dismissSaveNotification() {
        _showSaveNotification.value = false
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    /**
     * Releases the speech manager created by this ViewModel when the ViewModel is cleared.
     */
    override fun onCleared() {
        voiceSpeechManager.destroy()
    }
}
