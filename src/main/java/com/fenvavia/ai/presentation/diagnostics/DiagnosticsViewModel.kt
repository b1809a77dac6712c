package com.fenvavia.ai.presentation.diagnostics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavia.ai.FenvaViaApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DiagnosticsViewModel(application: Application) : AndroidViewModel(application) {
    private val partsRepository = (application as FenvaViaApp).partsRepository

    private val _dtcCode = MutableStateFlow("")
    val dtcCode: StateFlow<String> = _dtcCode.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _result = MutableStateFlow<String?>(null)
    val result: StateFlow<String?> = _result.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun onCodeChanged(code: String) {
        _dtcCode.value = code
    }

    // Расшифровка кода ошибки OBD-II через ИИ
    fun diagnose() {
        val code = _dtcCode.value.trim().uppercase()
        if (code.isBlank()) return

        _isLoading.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            val result = partsRepository.diagnoseDtcCode(code)
            _isLoading.value = false
            result.onSuccess { _result.value = it }
            result.onFailure { error ->
                _errorMessage.value = error.localizedMessage ?: "Ошибка расшифровки кода"
            }
        }
    }
}
