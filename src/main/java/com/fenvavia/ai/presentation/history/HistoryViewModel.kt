/*
 * Exposes the chat session list for a history screen, filtered by a search query, along with
 * whether a delete-all confirmation dialog is visible. The query flow picks which repository flow
 * is collected, and the results are shared to the UI as a StateFlow. Deletions run as coroutines
 * in viewModelScope.
 */
package com.fenvavia.ai.presentation.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.data.local.entity.ChatSessionEntity
import com.fenvavia.ai.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the application class is FenvaViaApp.
     */
    private val app = application as FenvaViaApp
    private val chatRepository: ChatRepository = app.chatRepository

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _showDeleteAllDialog = MutableStateFlow(false)
    val showDeleteAllDialog: StateFlow<Boolean> = _showDeleteAllDialog.asStateFlow()

    /**
     * When the query changes, flatMapLatest cancels the previous repository flow and switches to
     * the new one. A blank query such as "  " lists all sessions. WhileSubscribed(5000) keeps the
     * upstream alive for five seconds after the last collector leaves, so a brief gap does not
     * restart the query. The list is empty until the first emission.
     */
    val sessions: StateFlow<List<ChatSessionEntity>> = _searchQuery
        .flatMapLatest { query ->
            if (query.isBlank()) {
                chatRepository.getAllSessions()
            } else {
                chatRepository.searchSessions(query)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun onSearchQueryChanged(newQuery: String) {
        _searchQuery.value = newQuery
    }

    fun deleteSession(sessionId: Long) {
        viewModelScope.launch {
            chatRepository.deleteSession(sessionId)
        }
    }

    fun showDeleteAllDialog(show: Boolean) {
        _showDeleteAllDialog.value = show
    }

    fun deleteAllSessions() {
        viewModelScope.launch {
            chatRepository.deleteAllSessions()
            // The dialog closes only after the repository call returns; if that call throws, the
            // flag stays true.
            _showDeleteAllDialog.value = false
        }
    }
}
