/*
 * Backs the settings screen: every setter writes straight through PreferencesManager, and the
 * screen reads current values from the StateFlows exposed here, so this class itself holds only
 * transient UI state such as the save notice, sync status, licence messages and the connection
 * test result. Most setters raise the save notice and, when auto-sync is on, upload a full backup
 * to whichever cloud provider is stored, so the stored provider string ("google", "yandex" or
 * anything else) picks every upload and download route. Google Drive is connected through a
 * browser sign-in whose redirect is caught by a one-shot local HTTP listener, while Yandex Disk
 * takes a pasted token. Network work runs in viewModelScope and reports back through the private
 * MutableStateFlows, with lasting results written to PreferencesManager.
 */
package com.fenvavia.ai.presentation.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.remote.AuthLicenseService
import com.fenvavia.ai.data.remote.GoogleDriveService
import com.fenvavia.ai.data.remote.OpenRouterService
import com.fenvavia.ai.data.remote.YandexDiskService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel экрана настроек.
 * Позволяет пользователю сохранять ключ OpenRouter, выбирать модели ИИ,
 * настраивать автомобиль и включать/выключать темную тему.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This assumes the Application instance is FenvaViaApp. Any other class fails here with
     * ClassCastException.
     */
    private val app = application as FenvaViaApp
    /**
     * All persisted settings live in this manager, reached through the application object; the
     * public flows below are the manager's own flow objects handed on by reference, so whatever
     * the manager emits reaches the screen without extra state in this class.
     */
    private val preferencesManager: PreferencesManager = app.preferencesManager

    /**
     * Each service client is created once per ViewModel instance and is used only from the
     * coroutines launched in the methods below.
     */
    private val openRouterService = OpenRouterService()
    private val yandexDiskService = YandexDiskService()
    private val googleDriveService = GoogleDriveService()
    private val authLicenseService = AuthLicenseService()

    // Потоки состояния настроек
    val apiKey: StateFlow<String> = preferencesManager.apiKey
    /**
     * Each key has its own flow and its own setter below; which key is actually used for AI
     * requests is resolved by getEffectiveApiKey, as testAiConnection shows, not by this class.
     */
    val geminiApiKey: StateFlow<String> = preferencesManager.geminiApiKey
    val gigaChatApiKey: StateFlow<String> = preferencesManager.gigaChatApiKey
    val openRouterApiKey: StateFlow<String> = preferencesManager.openRouterApiKey
    val armtekApiKey: StateFlow<String> = preferencesManager.armtekApiKey
    val autoeuroApiKey: StateFlow<String> = preferencesManager.autoeuroApiKey
    val trinityApiKey: StateFlow<String> = preferencesManager.trinityApiKey
    val zzapApiKey: StateFlow<String> = preferencesManager.zzapApiKey
    val autodocApiKey: StateFlow<String> = preferencesManager.autodocApiKey
    val selectedModel: StateFlow<String> = preferencesManager.selectedModel
    val carProfile: StateFlow<String> = preferencesManager.carProfile
    val isDarkTheme: StateFlow<Boolean> = preferencesManager.isDarkTheme
    val proxyMode: StateFlow<String> = preferencesManager.proxyMode
    val customProxyUrl: StateFlow<String> = preferencesManager.customProxyUrl
    val selectedCountry: StateFlow<String> = preferencesManager.selectedCountry
    val appLanguage: StateFlow<String> = preferencesManager.appLanguage

    // Потоки лицензии Pro / Pro+
    val isPro: StateFlow<Boolean> = preferencesManager.isPro
    val isProPlus: StateFlow<Boolean> = preferencesManager.isProPlus
    val userEmail: StateFlow<String> = preferencesManager.userEmail
    val proExpiresAt: StateFlow<Long> = preferencesManager.proExpiresAt

    /**
     * Message for the PRO panel; null means nothing to show, and clearProStatus returns it to
     * null.
     */
    private val _proActionStatus = MutableStateFlow<String?>(null)
    val proActionStatus: StateFlow<String?> = _proActionStatus.asStateFlow()

    /**
     * True only while a send, verify or licence-check request is in flight; each of those paths
     * sets it before launching and clears it as soon as the service result arrives, before the
     * result is examined.
     */
    private val _isProLoading = MutableStateFlow(false)
    val isProLoading: StateFlow<Boolean> = _isProLoading.asStateFlow()

    // Статус пробного периода
    val isTrialActive: Boolean
        get() = preferencesManager.isTrialActive()

    /**
     * Plain getters rather than flows: the value is recomputed from PreferencesManager on every
     * read, so the screen sees a change only when it reads the property again.
     */
    val trialDaysLeft: Int
        get() = preferencesManager.getTrialDaysLeft()

    // Облачное сохранение и бэкап данных
    val cloudProvider: StateFlow<String> = preferencesManager.cloudProvider
    /**
     * Tokens for both providers are kept side by side; only the stored cloudProvider value decides
     * which one any upload or download uses.
     */
    val yandexDiskToken: StateFlow<String> = preferencesManager.yandexDiskToken
    val googleDriveToken: StateFlow<String> = preferencesManager.googleDriveToken
    val isAutoSyncEnabled: StateFlow<Boolean> = preferencesManager.isAutoSyncEnabled
    val lastSyncTime: StateFlow<Long> = preferencesManager.lastSyncTime

    /**
     * Free-form progress or result text for cloud and Google sign-in operations; each new
     * operation overwrites the previous text, and clearSyncStatus resets it to null.
     */
    private val _syncStatus = MutableStateFlow<String?>(null)
    val syncStatus: StateFlow<String?> = _syncStatus.asStateFlow()

    // Состояние показа уведомления об успешном сохранении
    private val _savedNotification = MutableStateFlow(false)
    /**
     * Set to true by most setters and left true until dismissNotification runs; because a
     * StateFlow drops equal values, a second save before dismissal gives collectors no new
     * emission.
     */
    val savedNotification: StateFlow<Boolean> = _savedNotification.asStateFlow()

    // Состояние теста API ключа
    private val _testConnectionState = MutableStateFlow<TestConnectionState>(TestConnectionState.Idle)
    /**
     * Moves from Idle to Testing, then to Success or Error in testAiConnection; resetTestState
     * puts it back to Idle.
     */
    val testConnectionState: StateFlow<TestConnectionState> = _testConnectionState.asStateFlow()

    /**
     * Runs once when the ViewModel is created. The auto-sync flag is read from storage at this
     * moment, and isInitial = true keeps the restore quiet about a missing provider, a missing
     * token or a download failure, though a successful or malformed restore still posts a status.
     */
    init {
        // Автозагрузка данных с облака при запуске приложения, если включен режим онлайн-бэкапа!
        if (preferencesManager.loadAutoSyncEnabled()) {
            downloadFromActiveCloud(isInitial = true)
        }
    }

    /**
     * Обновляет ключ API
     */
    fun updateApiKey(key: String) {
        // Same order in each key setter below: persist, raise the save notice, then upload a full
        // backup if auto-sync is on. The backup payload is built from PreferencesManager, so the
        // write has to come first or the upload would carry the old value.
        preferencesManager.setApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateGeminiApiKey(key: String) {
        preferencesManager.setGeminiApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateGigaChatApiKey(key: String) {
        preferencesManager.setGigaChatApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateOpenRouterApiKey(key: String) {
        preferencesManager.setOpenRouterApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateArmtekApiKey(key: String) {
        preferencesManager.setArmtekApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateAutoeuroApiKey(key: String) {
        preferencesManager.setAutoeuroApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateTrinityApiKey(key: String) {
        preferencesManager.setTrinityApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateZzapApiKey(key: String) {
        preferencesManager.setZzapApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateAutodocApiKey(key: String) {
        preferencesManager.setAutodocApiKey(key)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    /**
     * Обновляет выбранную модель ИИ
     */
    fun updateSelectedModel(model: String) {
        preferencesManager.setSelectedModel(model)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    /**
     * Обновляет профиль автомобиля
     */
    fun updateCarProfile(profile: String) {
        preferencesManager.setCarProfile(profile)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    /**
     * Обновляет настройку темной темы
     */
    fun updateDarkTheme(enabled: Boolean) {
        // Unlike most setters, the theme change neither raises the save notice nor triggers a
        // cloud upload.
        preferencesManager.setDarkTheme(enabled)
    }

    /**
     * Обновляет настройки прокси (режим и кастомный URL)
     */
    fun updateProxyMode(mode: String) {
        preferencesManager.setProxyMode(mode)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    fun updateCustomProxyUrl(url: String) {
        preferencesManager.setCustomProxyUrl(url)
        _savedNotification.value = true
        triggerAutoSyncIfEnabled()
    }

    /**
     * Сбрасывает уведомление о сохранении
     */
    fun dismissNotification() {
        _savedNotification.value = false
    }

    // --- ОБЛАЧНАЯ СИНХРОНИЗАЦИЯ И БЭКАП РЕЗЕРВ ---

    /**
     * Подключение Яндекс Диска по токену
     */
    fun connectYandexDisk(token: String) {
        // The token is trimmed so pasted whitespace is not stored. Provider and auto-sync are
        // saved before the upload call because uploadToYandexDisk reads the token from storage
        // rather than taking it as an argument.
        preferencesManager.setYandexDiskToken(token.trim())
        preferencesManager.setCloudProvider("yandex")
        preferencesManager.setAutoSyncEnabled(true) // Включаем автозагрузку/выгрузку по умолчанию!
        _syncStatus.value = "Яндекс Диск подключен! Автосинхронизация включена."
        uploadToYandexDisk() // Делаем мгновенный первый бэкап
    }

    /**
     * Запускает OAuth 2.0 авторизацию Google через локальный callback-сервер.
     * Открывает браузер — после входа автоматически возвращает пользователя в приложение.
     */
    fun startGoogleOAuthFlow(onUrlReady: (String) -> Unit) {
        val webClientId = "YOUR_GOOGLE_CLIENT_ID"
        // The redirect points at the loopback address on the same port the listener below binds
        // to; the two must match, and this same unencoded string is passed again to the token
        // exchange.
        val redirectUri = "http://127.0.0.1:54321/callback"

        // Each scope is percent-encoded by hand, replacing only ':' and '/', and the scopes are
        // joined with an encoded space; for example a:b/c would become a%3Ab%2Fc.
        val scopes = listOf(
            "https://www.googleapis.com/auth/drive.file",
            "https://www.googleapis.com/auth/drive.appdata"
        ).joinToString("%20") { it.replace(":", "%3A").replace("/", "%2F") }

        // Случайное значение state связывает ответ Google с этим запросом авторизации
        val stateBytes = ByteArray(32)
        // 32 random bytes in URL-safe Base64 without padding give a 43-character value that needs
        // no further encoding in the query string.
        SecureRandom().nextBytes(stateBytes)
        val expectedState = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes)

        // Only the redirect URI is encoded at this point; client_id and state are inserted as they
        // are.
        val authUrl = "https://accounts.google.com/o/oauth2/v2/auth" +
                "?client_id=$webClientId" +
                "&response_type=code" +
                "&scope=$scopes" +
                "&state=$expectedState" +
                "&redirect_uri=${redirectUri.replace(":", "%3A").replace("/", "%2F")}"

        // Runs on the IO dispatcher because accept() and the socket reads block their thread.
        viewModelScope.launch(Dispatchers.IO) {
            var server: ServerSocket? = null
            var clientSocket: Socket? = null
            try {
                // Запускаем локальный HTTP-сервер на 54321 в фоновом потоке
                server = ServerSocket(54321)
                // If no browser connects within this time, accept() throws SocketTimeoutException,
                // which lands in the catch below and is shown as a Google status message.
                server.soTimeout = 120000 // Ожидаем вход пользователя 2 минуты

                // Передаем ссылку в главный поток для открытия браузера
                withContext(Dispatchers.Main) {
                    // The URL is handed out only after the socket is bound, so the redirect cannot
                    // arrive before something is listening; if binding fails, for example because
                    // the port is busy, this callback is never called.
                    onUrlReady(authUrl)
                }

                // Ждем редиректа с кодом от Google
                clientSocket = server.accept()
                // Only the first line of the first incoming connection is read; headers are
                // ignored and the listener is closed afterwards, so whatever connects first
                // decides the outcome.
                val inputStream = clientSocket.getInputStream()
                val reader = BufferedReader(InputStreamReader(inputStream))
                val requestLine = reader.readLine() ?: ""

                // Извлекаем код авторизации из URL (напр. GET /callback?code=4/0AeaY... HTTP/1.1)
                val codeMatch = Regex("[?&]code=([^&\\s]+)").find(requestLine)
                // For a request line such as GET /callback?code=abc&state=xyz HTTP/1.1 the two
                // patterns capture abc and xyz; each value stops at the next '&' or whitespace.
                val stateMatch = Regex("[?&]state=([^&\\s]+)").find(requestLine)
                val receivedState = stateMatch?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }
                // The code is used only when the decoded state equals the one generated above; a
                // missing or different state gives null, which sends the 400 page and ends the
                // flow without changing the sync status.
                val code = if (receivedState == expectedState) codeMatch?.groupValues?.get(1) else null

                // Отвечаем браузеру страничкой с результатом
                val writer = OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8")
                val htmlResponse = if (code != null) {
                    "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" +
                    "<!DOCTYPE html><html><head><meta charset='utf-8'><title>FenvaVia AI</title>" +
                    "<style>body{font-family:sans-serif;background:#0d1117;color:#c9d1d9;display:flex;align-items:center;" +
                    "justify-content:center;height:100vh;margin:0;text-align:center;}" +
                    ".card{background:#161b22;padding:30px;border-radius:12px;border:1px solid #30363d;}</style></head>" +
                    "<body><div class='card'><h2 style='color:#58a6ff;'>✅ Авторизация успешна!</h2>" +
                    "<p>Вернитесь в приложение FenvaVia AI 🚗✨</p></div></body></html>"
                } else {
                    "HTTP/1.1 400 Bad Request\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" +
                    "<h2>Ошибка авторизации</h2>"
                }
                // The reply is written and both sockets closed before the token exchange, so the
                // browser gets its page without waiting on the network call.
                writer.write(htmlResponse)
                writer.flush()
                clientSocket.close()
                server.close()

                if (code != null) {
                    // Обмен кода авторизации на токен
                    val decodedCode = URLDecoder.decode(code, "UTF-8")
                    // The code is percent-decoded first, and the redirect URI passed here is the
                    // same unencoded string whose encoded form went into the authorization URL.
                    val tokenResult = googleDriveService.exchangeCodeForToken(decodedCode, redirectUri)
                    if (tokenResult.isSuccess) {
                        val token = tokenResult.getOrThrow()
                        withContext(Dispatchers.Main) {
                            // Runs on Main: connectGoogleDrive stores the token, enables auto-sync
                            // and starts the first upload, and the status line set right after
                            // replaces the text connectGoogleDrive wrote until the upload
                            // coroutine posts its own.
                            connectGoogleDrive(token)
                            _syncStatus.value = "✅ Google Диск успешно подключен!"
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            _syncStatus.value = "Ошибка получения токена: ${tokenResult.exceptionOrNull()?.message}"
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures in binding, waiting, reading, writing or the exchange call all end up
                // here, including the accept timeout.
                withContext(Dispatchers.Main) {
                    _syncStatus.value = "Статус Google: ${e.message}"
                }
            } finally {
                // Closing again after the normal path does no harm, and when an exception skipped
                // the closes above this releases the port so a later attempt can bind it.
                clientSocket?.close()
                server?.close()
            }
        }
    }

    /**
     * Public, so a token obtained elsewhere can be stored directly; it mirrors connectYandexDisk,
     * including the immediate first upload.
     */
    fun connectGoogleDrive(token: String) {
        preferencesManager.setGoogleDriveToken(token.trim())
        preferencesManager.setCloudProvider("google")
        preferencesManager.setAutoSyncEnabled(true)
        _syncStatus.value = "Google Диск подключен! Автосинхронизация включена."
        uploadToGoogleDrive()
    }

    /**
     * Выбирает облачное хранилище (вкладка провайдера на экране настроек)
     */
    fun saveCloudProvider(provider: String) {
        preferencesManager.setCloudProvider(provider)
    }

    /**
     * Сохраняет введенный токен для активного облачного хранилища
     */
    fun saveCloudToken(token: String) {
        // Writes only for the two known providers; with "none" or any other stored value the token
        // is dropped without a message.
        when (preferencesManager.loadCloudProvider()) {
            "google" -> preferencesManager.setGoogleDriveToken(token.trim())
            "yandex" -> preferencesManager.setYandexDiskToken(token.trim())
        }
    }

    /**
     * Отключает активное облачное хранилище
     */
    fun disconnectCloud() {
        // Both tokens are wiped whichever provider was active, and auto-sync is turned off so
        // later setters stop uploading.
        preferencesManager.setCloudProvider("none")
        preferencesManager.setYandexDiskToken("")
        preferencesManager.setGoogleDriveToken("")
        preferencesManager.setAutoSyncEnabled(false)
        _syncStatus.value = "Облако отключено. Включен локальный режим."
    }

    /**
     * Переключает автосинхронизацию с облаком
     */
    fun toggleAutoSync(enabled: Boolean) {
        // Only the flag changes; enabling it uploads nothing until the next setter call or a
        // manual upload.
        preferencesManager.setAutoSyncEnabled(enabled)
        _syncStatus.value = if (enabled) "Автосинхронизация включена" else "Автосинхронизация выключена (ручной режим)"
    }

    /**
     * Загружает текущее состояние данных приложения в активное облако.
     */
    fun uploadToActiveCloud() {
        // Any stored provider other than the two known strings, including "none", falls through to
        // the prompt to connect a cloud.
        when (preferencesManager.loadCloudProvider()) {
            "google" -> uploadToGoogleDrive()
            "yandex" -> uploadToYandexDisk()
            else -> _syncStatus.value = "Сначала подключите Яндекс Диск или Google Диск"
        }
    }

    /**
     * Скачивает состояние данных из активного облака и разворачивает в системе.
     * @param isInitial - Флаг начальной загрузки при запуске (тихий режим)
     */
    fun downloadFromActiveCloud(isInitial: Boolean = false) {
        // In silent initial mode an unknown provider produces no message at all.
        when (preferencesManager.loadCloudProvider()) {
            "google" -> downloadFromGoogleDrive(isInitial)
            "yandex" -> downloadFromYandexDisk(isInitial)
            else -> if (!isInitial) _syncStatus.value = "Сначала подключите Яндекс Диск или Google Диск"
        }
    }

    // --- ЯНДЕКС ДИСК ПОЛНОЕ ТЕЛО СИНХРОНИЗАЦИИ ---
    fun uploadToYandexDisk() {
        // The token is read from storage at call time, so this works right after connectYandexDisk
        // stored it; a blank token stops before any coroutine starts.
        val token = preferencesManager.loadYandexDiskToken()
        if (token.isBlank()) {
            _syncStatus.value = "Сначала подключите Яндекс Диск"
            return
        }
        viewModelScope.launch {
            _syncStatus.value = "⏳ Выгрузка на Яндекс Диск..."
            // The payload is built inside the coroutine, so it reflects storage when the coroutine
            // runs rather than when the upload was requested.
            val jsonStr = preferencesManager.createBackupJsonPayload()
            val result = yandexDiskService.uploadBackup(token, jsonStr)
            if (result.isSuccess) {
                preferencesManager.setLastSyncTime(System.currentTimeMillis())
                _syncStatus.value = "✅ Успешно выгружено на Яндекс Диск!"
            } else {
                _syncStatus.value = "❌ Ошибка выгрузки: ${result.exceptionOrNull()?.localizedMessage}"
            }
        }
    }

    /**
     * isInitial only silences the missing-token and download-failure messages; the success and
     * bad-format messages are posted either way.
     */
    fun downloadFromYandexDisk(isInitial: Boolean = false) {
        val token = preferencesManager.loadYandexDiskToken()
        if (token.isBlank()) {
            if (!isInitial) _syncStatus.value = "Сначала подключите Яндекс Диск"
            return
        }
        viewModelScope.launch {
            if (!isInitial) _syncStatus.value = "⏳ Загрузка с Яндекс Диска..."
            val result = yandexDiskService.downloadBackup(token)
            if (result.isSuccess) {
                val jsonStr = result.getOrThrow()
                // The downloaded text goes to restoreFromBackupJson, and its boolean result alone
                // picks between the success and format-error text.
                val success = preferencesManager.restoreFromBackupJson(jsonStr)
                if (success) {
                    _syncStatus.value = "✅ Данные успешно синхронизированы с Яндекс Диска!"
                } else {
                    _syncStatus.value = "❌ Ошибка формата данных на Диске"
                }
            } else {
                if (!isInitial) {
                    _syncStatus.value = "❌ Ошибка загрузки: ${result.exceptionOrNull()?.localizedMessage}"
                }
            }
        }
    }

    // --- GOOGLE ДИСК ПОЛНОЕ ТЕЛО СИНХРОНИЗАЦИИ ---
    fun uploadToGoogleDrive() {
        // Same flow as the Yandex upload with the Google token and service; lastSyncTime is
        // stamped only when the upload succeeds.
        val token = preferencesManager.loadGoogleDriveToken()
        if (token.isBlank()) {
            _syncStatus.value = "Сначала подключите Google Диск"
            return
        }
        viewModelScope.launch {
            _syncStatus.value = "⏳ Выгрузка на Google Диск..."
            val jsonStr = preferencesManager.createBackupJsonPayload()
            val result = googleDriveService.uploadBackup(token, jsonStr)
            if (result.isSuccess) {
                preferencesManager.setLastSyncTime(System.currentTimeMillis())
                _syncStatus.value = "✅ Успешно выгружено на Google Диск!"
            } else {
                _syncStatus.value = "❌ Ошибка выгрузки Google Drive: ${result.exceptionOrNull()?.localizedMessage}"
            }
        }
    }

    /**
     * Mirrors downloadFromYandexDisk: silent mode hides the missing-token and download-failure
     * messages but still reports the restore result.
     */
    fun downloadFromGoogleDrive(isInitial: Boolean = false) {
        val token = preferencesManager.loadGoogleDriveToken()
        if (token.isBlank()) {
            if (!isInitial) _syncStatus.value = "Сначала подключите Google Диск"
            return
        }
        viewModelScope.launch {
            if (!isInitial) _syncStatus.value = "⏳ Загрузка с Google Диска..."
            val result = googleDriveService.downloadBackup(token)
            if (result.isSuccess) {
                val jsonStr = result.getOrThrow()
                val success = preferencesManager.restoreFromBackupJson(jsonStr)
                if (success) {
                    _syncStatus.value = "✅ Данные успешно синхронизированы с Google Диска!"
                } else {
                    _syncStatus.value = "❌ Ошибка структуры файла Google Drive"
                }
            } else {
                if (!isInitial) {
                    _syncStatus.value = "❌ Ошибка загрузки: ${result.exceptionOrNull()?.localizedMessage}"
                }
            }
        }
    }

    /**
     * Called after most setters. The flag is read from storage on each call and the upload goes
     * through uploadToActiveCloud, so with auto-sync on but no known provider each save ends with
     * the prompt to connect a cloud.
     */
    private fun triggerAutoSyncIfEnabled() {
        if (preferencesManager.loadAutoSyncEnabled()) {
            uploadToActiveCloud()
        }
    }

    fun clearSyncStatus() {
        _syncStatus.value = null
    }

    // --- ТЕСТИРОВАНИЕ API КЛЮЧА ПРОВАЙДЕРА ---
    fun testAiConnection() {
        // Sends one fixed short message through OpenRouterService with the key, model and proxy
        // that PreferencesManager resolves, and times the round trip.
        viewModelScope.launch {
            _testConnectionState.value = TestConnectionState.Testing
            // The timer starts before the settings are read, so the measured time covers those
            // reads plus the request; a start of 1000 and a finish of 1850 gives 850 ms.
            val start = System.currentTimeMillis()
            val key = preferencesManager.getEffectiveApiKey()
            val model = preferencesManager.loadSelectedModel()
            val proxyUrl = preferencesManager.getEffectiveProxyUrl()

            val systemPrompt = "Ты — помощник. Ответь только: Связь установлена."
            val history = emptyList<Pair<Boolean, String>>()
            val userMessage = "Проверка связи"

            // The history list is empty and the sixth argument is null.
            val result = openRouterService.sendMessage(
                key,
                model,
                systemPrompt,
                history,
                userMessage,
                null,
                proxyUrl
            )

            val timeMs = System.currentTimeMillis() - start
            // A Result holds either a value or an exception, so exactly one of this check and the
            // exception check below sets the state.
            if (result.isSuccess) {
                val answer = result.getOrThrow()
                _testConnectionState.value = TestConnectionState.Success(answer, timeMs, model)
            }
            val exception = result.exceptionOrNull()
            if (exception != null) {
                // An exception without a message falls back to the generic text.
                _testConnectionState.value = TestConnectionState.Error(exception.localizedMessage ?: "Не удалось связаться с сервером ИИ")
            }
        }
    }

    fun resetTestState() {
        _testConnectionState.value = TestConnectionState.Idle
    }

    /**
     * Обновляет выбранную страну
     */
    fun updateCountry(countryCode: String) {
        // The country and language setters raise the save notice but do not trigger a cloud
        // upload.
        preferencesManager.setSelectedCountry(countryCode)
        _savedNotification.value = true
    }

    /**
     * Обновляет язык приложения
     */
    fun updateLanguage(langCode: String) {
        preferencesManager.setAppLanguage(langCode)
        _savedNotification.value = true
    }

    // --- УПРАВЛЕНИЕ ПОДПИСКОЙ PRO / PRO+ ---

    /**
     * Отправляет код активации на почту пользователя.
     */
    fun sendLoginCode(email: String) {
        // Only a minimal check: the email must be non-blank and contain '@'; failing it posts a
        // message without touching the loading flag.
        if (email.isBlank() || !email.contains("@")) {
            _proActionStatus.value = "Укажите корректный Email"
            return
        }
        _isProLoading.value = true
        _proActionStatus.value = "Отправка кода на $email..."

        viewModelScope.launch {
            val result = authLicenseService.sendCode(email)
            // Loading is cleared before the result is examined, so the spinner stops on both
            // success and failure.
            _isProLoading.value = false
            if (result.isSuccess) {
                _proActionStatus.value = "✅ ${result.getOrThrow()}"
            } else {
                _proActionStatus.value = "❌ ${result.exceptionOrNull()?.localizedMessage ?: "Ошибка отправки"}"
            }
        }
    }

    /**
     * Проверяет код активации, сохраняет подписку и статус.
     */
    fun verifyActivationCode(email: String, code: String, deviceId: String) {
        // Email and code must be non-blank; deviceId is passed through without any check.
        if (email.isBlank() || code.isBlank()) {
            _proActionStatus.value = "Заполните email и код активации"
            return
        }
        _isProLoading.value = true
        _proActionStatus.value = "Проверка кода активации..."

        viewModelScope.launch {
            val result = authLicenseService.verifyCode(email, code, deviceId)
            _isProLoading.value = false
            if (result.isSuccess) {
                val loginResponse = result.getOrThrow()
                val user = loginResponse.user
                // With no user object the code counts as accepted but nothing is stored, so the
                // saved email and PRO flags keep their previous values.
                if (user != null) {
                    preferencesManager.setUserEmail(user.email)
                    preferencesManager.setPro(user.isPro)
                    preferencesManager.setProPlus(user.isProPlus)
                    
                    // Парсим время окончания подписки
                    val expiresMs = if (user.proEndedAt != null) {
                        // A missing end time, or one Instant.parse rejects because it is not an
                        // ISO-8601 instant, is stored as 0L, the same value logoutPro writes.
                        try {
                            Instant.parse(user.proEndedAt).toEpochMilli()
                        } catch (e: Exception) {
                            0L
                        }
                    } else 0L
                    preferencesManager.setProExpiresAt(expiresMs)
                    
                    // PRO+ is checked first, so a user flagged as both PRO and PRO+ gets the PRO+
                    // message.
                    _proActionStatus.value = if (user.isProPlus) {
                        "🎉 Подписка PRO+ успешно активирована! Полный доступ открыт."
                    } else if (user.isPro) {
                        "⭐ Бессрочный PRO успешно активирован!"
                    } else {
                        "✅ Вы успешно зарегистрированы! Free-аккаунт активирован."
                    }
                } else {
                    _proActionStatus.value = "✅ Код принят"
                }
            } else {
                _proActionStatus.value = "❌ ${result.exceptionOrNull()?.localizedMessage ?: "Неверный код"}"
            }
        }
    }

    /**
     * Вручную запрашивает обновление статуса подписки текущего пользователя.
     */
    fun checkCurrentLicense() {
        // The refresh relies on the email saved by verifyActivationCode; with none stored it
        // returns without touching the loading flag or the status.
        val email = preferencesManager.loadUserEmail()
        if (email.isBlank()) return

        _isProLoading.value = true
        viewModelScope.launch {
            val result = authLicenseService.checkLicense(email)
            _isProLoading.value = false
            // Only the success branch updates storage and the message; on failure the stored flags
            // and expiry stay as they were and only the loading flag is cleared.
            if (result.isSuccess) {
                val loginResponse = result.getOrThrow()
                preferencesManager.setPro(loginResponse.isPro)
                preferencesManager.setProPlus(loginResponse.isProPlus)

                val expiresMs = if (loginResponse.proEndedAt != null) {
                    try {
                        Instant.parse(loginResponse.proEndedAt).toEpochMilli()
                    } catch (e: Exception) {
                        0L
                    }
                } else 0L
                preferencesManager.setProExpiresAt(expiresMs)

                // Either flag being true is reported as PRO active.
                _proActionStatus.value = "Лицензия обновлена: ${if (!loginResponse.isPro && !loginResponse.isProPlus) "Базовый тариф" else "PRO Активен"}"
            }
        }
    }

    /**
     * Выйти из аккаунта и стереть локальные данные подписки.
     */
    fun logoutPro() {
        // Local only: no service call is made, and the stored email, flags and expiry go back to
        // their empty values.
        preferencesManager.setUserEmail("")
        preferencesManager.setPro(false)
        preferencesManager.setProPlus(false)
        preferencesManager.setProExpiresAt(0L)
        _proActionStatus.value = "Вы вышли из учетной записи PRO"
    }

    /**
     * Returns the PRO message to null, the same state it starts in.
     */
    fun clearProStatus() {
        _proActionStatus.value = null
    }
}
