/*
 * Keeps the app's user settings in one private SharedPreferences file and mirrors most of them in
 * StateFlows so observers see changes. Each flow is seeded from its load function when the object
 * is built. Each setter writes the preference with apply and then pushes the same normalised value
 * into its flow, so stored value and flow stay in step. On top of the raw settings sit derived
 * checks: a trial clock started by getFirstLaunchTime, subscription checks that fall back to that
 * trial, and getEffectiveApiKey and getEffectiveProxyUrl, which choose credentials and endpoint
 * from the selected model and proxy mode. A JSON backup round-trips a subset of the settings.
 */
package com.fenvavia.ai.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Manager for storing user settings and configurations locally.
 */
class PreferencesManager(context: Context) {

    /**
     * Declared before every flow because the flows' initialisers call the load functions, which
     * read prefs; Kotlin runs property initialisers in declaration order, so moving this below
     * them would leave prefs unset when those loads run. MODE_PRIVATE keeps the file to this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "fenvavia_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * Each pair follows one pattern: a private MutableStateFlow read from storage once at
     * construction and a read-only view from asStateFlow. After that only the matching set
     * function updates the flow; nothing reloads it from storage.
     */
    private val _apiKey = MutableStateFlow(loadApiKey())
    val apiKey: StateFlow<String> = _apiKey.asStateFlow()

    private val _geminiApiKey = MutableStateFlow(loadGeminiApiKey())
    val geminiApiKey: StateFlow<String> = _geminiApiKey.asStateFlow()

    private val _gigaChatApiKey = MutableStateFlow(loadGigaChatApiKey())
    val gigaChatApiKey: StateFlow<String> = _gigaChatApiKey.asStateFlow()

    private val _openRouterApiKey = MutableStateFlow(loadOpenRouterApiKey())
    val openRouterApiKey: StateFlow<String> = _openRouterApiKey.asStateFlow()

    private val _armtekApiKey = MutableStateFlow(loadArmtekApiKey())
    val armtekApiKey: StateFlow<String> = _armtekApiKey.asStateFlow()

    private val _autoeuroApiKey = MutableStateFlow(loadAutoeuroApiKey())
    val autoeuroApiKey: StateFlow<String> = _autoeuroApiKey.asStateFlow()

    private val _trinityApiKey = MutableStateFlow(loadTrinityApiKey())
    val trinityApiKey: StateFlow<String> = _trinityApiKey.asStateFlow()

    private val _zzapApiKey = MutableStateFlow(loadZzapApiKey())
    val zzapApiKey: StateFlow<String> = _zzapApiKey.asStateFlow()

    private val _autodocApiKey = MutableStateFlow(loadAutodocApiKey())
    val autodocApiKey: StateFlow<String> = _autodocApiKey.asStateFlow()

    // Cloud Synchronization Settings
    private val _cloudProvider = MutableStateFlow(loadCloudProvider())
    val cloudProvider: StateFlow<String> = _cloudProvider.asStateFlow()

    private val _yandexDiskToken = MutableStateFlow(loadYandexDiskToken())
    val yandexDiskToken: StateFlow<String> = _yandexDiskToken.asStateFlow()

    private val _googleDriveToken = MutableStateFlow(loadGoogleDriveToken())
    val googleDriveToken: StateFlow<String> = _googleDriveToken.asStateFlow()

    private val _isAutoSyncEnabled = MutableStateFlow(loadAutoSyncEnabled())
    val isAutoSyncEnabled: StateFlow<Boolean> = _isAutoSyncEnabled.asStateFlow()

    private val _lastSyncTime = MutableStateFlow(loadLastSyncTime())
    val lastSyncTime: StateFlow<Long> = _lastSyncTime.asStateFlow()

    private val _selectedModel = MutableStateFlow(loadSelectedModel())
    val selectedModel: StateFlow<String> = _selectedModel.asStateFlow()

    private val _carProfile = MutableStateFlow(loadCarProfile())
    val carProfile: StateFlow<String> = _carProfile.asStateFlow()

    private val _isDarkTheme = MutableStateFlow(loadDarkTheme())
    val isDarkTheme: StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    // Global Application Configuration
    private val _selectedCountry = MutableStateFlow(loadSelectedCountry())
    val selectedCountry: StateFlow<String> = _selectedCountry.asStateFlow()

    private val _appLanguage = MutableStateFlow(loadAppLanguage())
    val appLanguage: StateFlow<String> = _appLanguage.asStateFlow()

    // Subscription and Monetization Settings
    private val _isPro = MutableStateFlow(loadIsPro())
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    private val _isProPlus = MutableStateFlow(loadIsProPlus())
    val isProPlus: StateFlow<Boolean> = _isProPlus.asStateFlow()

    private val _userEmail = MutableStateFlow(loadUserEmail())
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _proExpiresAt = MutableStateFlow(loadProExpiresAt())
    val proExpiresAt: StateFlow<Long> = _proExpiresAt.asStateFlow()

    // AI Proxy Server Configuration
    private val _proxyMode = MutableStateFlow(loadProxyMode())
    val proxyMode: StateFlow<String> = _proxyMode.asStateFlow()

    private val _customProxyUrl = MutableStateFlow(loadCustomProxyUrl())
    val customProxyUrl: StateFlow<String> = _customProxyUrl.asStateFlow()

    fun loadSelectedCountry(): String {
        return prefs.getString(KEY_SELECTED_COUNTRY, DEFAULT_COUNTRY) ?: DEFAULT_COUNTRY
    }

    /**
     * Trims and upper-cases before both storing and publishing, so " ru " is saved as "RU";
     * loadSelectedCountry returns stored text unchanged, so this is the only place the value is
     * normalised.
     */
    fun setSelectedCountry(country: String) {
        prefs.edit().putString(KEY_SELECTED_COUNTRY, country.trim().uppercase()).apply()
        _selectedCountry.value = country.trim().uppercase()
    }

    fun loadAppLanguage(): String {
        return prefs.getString(KEY_APP_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }

    /**
     * Language codes are normalised the other way: "EN " becomes "en".
     */
    fun setAppLanguage(lang: String) {
        prefs.edit().putString(KEY_APP_LANGUAGE, lang.trim().lowercase()).apply()
        _appLanguage.value = lang.trim().lowercase()
    }

    fun loadIsPro(): Boolean {
        return prefs.getBoolean(KEY_IS_PRO, false)
    }

    fun setPro(active: Boolean) {
        prefs.edit().putBoolean(KEY_IS_PRO, active).apply()
        _isPro.value = active
    }

    fun loadIsProPlus(): Boolean {
        return prefs.getBoolean(KEY_IS_PRO_PLUS, false)
    }

    fun setProPlus(active: Boolean) {
        prefs.edit().putBoolean(KEY_IS_PRO_PLUS, active).apply()
        _isProPlus.value = active
    }

    fun loadUserEmail(): String {
        return prefs.getString(KEY_USER_EMAIL, "") ?: ""
    }

    /**
     * The address is trimmed and lowercased, so two spellings that differ only in case or
     * surrounding spaces are stored identically.
     */
    fun setUserEmail(email: String) {
        prefs.edit().putString(KEY_USER_EMAIL, email.trim().lowercase()).apply()
        _userEmail.value = email.trim().lowercase()
    }

    /**
     * 0 means nothing has been stored; hasActiveProPlus treats 0 as a licence with no end.
     */
    fun loadProExpiresAt(): Long {
        return prefs.getLong(KEY_PRO_EXPIRES_AT, 0L)
    }

    /**
     * hasActiveProPlus compares this against System.currentTimeMillis, so it is expected in epoch
     * milliseconds.
     */
    fun setProExpiresAt(timestamp: Long) {
        prefs.edit().putLong(KEY_PRO_EXPIRES_AT, timestamp).apply()
        _proExpiresAt.value = timestamp
    }

    /**
     * Returns the first launch time, storing the current time on the first call.
     */
    fun getFirstLaunchTime(): Long {
        // 0 doubles as the "not yet recorded" marker. The trial start is fixed by the first call
        // from anywhere (isTrialActive, getTrialDaysLeft or hasActiveProPlus through
        // isTrialActive), not by constructing this object. apply updates the in-memory preferences
        // at once, so later calls in the same process see the recorded time even before the disk
        // write ends.
        var firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0L)
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis()
            prefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, firstLaunch).apply()
        }
        return firstLaunch
    }

    fun isTrialActive(): Boolean {
        if (loadIsPro()) return false // Full Pro is always active, not a trial
        // Pro users return above without ever reaching this call, so for them the trial start may
        // stay unrecorded.
        val firstLaunch = getFirstLaunchTime()
        val now = System.currentTimeMillis()
        // The comparison is strict: with TRIAL_DURATION_MS at 259,200,000 ms, a start 71 hours ago
        // gives 255,600,000 and true, while exactly 72 hours gives false.
        return (now - firstLaunch) < TRIAL_DURATION_MS
    }

    fun getTrialDaysLeft(): Int {
        val firstLaunch = getFirstLaunchTime()
        val expiry = firstLaunch + TRIAL_DURATION_MS
        val remainingMillis = expiry - System.currentTimeMillis()
        if (remainingMillis > 0) {
            // Partial days round up. 50 hours left is 180,000,000 ms, which divides by 86,400,000
            // to 2, plus 1 gives 3; 1 ms left still gives 1. A trial just started has 72 hours
            // left, giving 4, which coerceAtMost caps at 3. Unlike isTrialActive this does not
            // check Pro, and it starts the trial clock if unset.
            val days = (remainingMillis / (24 * 60 * 60 * 1000)) + 1
            return days.toInt().coerceAtMost(3)
        }
        return 0
    }

    /**
     * Evaluates if premium server features (server proxy) are active.
     */
    fun hasActiveProPlus(): Boolean {
        // A Pro Plus flag with a past expiry does not end access outright: control falls through
        // to the trial check. Example: flag true, expiry one hour ago, trial started a day ago, so
        // the result is still true through isTrialActive.
        if (loadIsProPlus()) {
            val expiresAt = loadProExpiresAt()
            // 0 означает бессрочную лицензию
            if (expiresAt == 0L || expiresAt > System.currentTimeMillis()) {
                return true
            }
        }
        // На время пробного периода (первые 3 дня) предоставляем серверный ИИ бесплатно
        return isTrialActive()
    }

    /**
     * Checks whether the user is subscribed to the Pro tier, or currently holding Pro Plus.
     */
    fun hasActivePro(): Boolean {
        // Plain Pro counts with no expiry check. Otherwise the Pro Plus rules decide, including
        // their trial fallback, so any non-Pro user inside the trial window also reports Pro here.
        return loadIsPro() || hasActiveProPlus()
    }

    /**
     * Determines if AI access is allowed (using built-in proxy, or user's own credentials).
     */
    fun canUseServerAi(): Boolean {
        // Without Pro Plus or the trial, access needs both a non-blank key and direct mode. In
        // builtin mode getEffectiveApiKey may still return the OpenRouter key, but the mode check
        // then rejects it. In direct mode the key is the GigaChat key when the model names
        // GigaChat, otherwise the first non-blank of the Gemini, OpenRouter and generic keys.
        if (hasActiveProPlus()) return true
        // Users with their own key may use AI only when the mode is set to direct
        val key = getEffectiveApiKey()
        return key.isNotBlank() && loadProxyMode() == PROXY_DIRECT
    }

    fun loadApiKey(): String {
        // A prefixed value is only hidden from callers, never deleted; it stays stored until
        // setApiKey overwrites it. Other values are trimmed on read as well as on write.
        val key = prefs.getString(KEY_API_KEY, DEFAULT_API_KEY) ?: DEFAULT_API_KEY
        // Discard a stored key that starts with this prefix
        if (key.startsWith("sk-or-v1-REVOKED_KEY_PREFIX")) {
            return ""
        }
        return key.trim()
    }

    fun setApiKey(key: String) {
        prefs.edit().putString(KEY_API_KEY, key.trim()).apply()
        _apiKey.value = key.trim()
    }

    /**
     * This and the other loaders without a prefix check return stored text as is; their setters
     * trim on write, so stored values are already trimmed.
     */
    fun loadGeminiApiKey(): String {
        return prefs.getString(KEY_GEMINI_API_KEY, "") ?: ""
    }

    fun setGeminiApiKey(key: String) {
        prefs.edit().putString(KEY_GEMINI_API_KEY, key.trim()).apply()
        _geminiApiKey.value = key.trim()
    }

    fun loadGigaChatApiKey(): String {
        return prefs.getString(KEY_GIGACHAT_API_KEY, "") ?: ""
    }

    fun setGigaChatApiKey(key: String) {
        prefs.edit().putString(KEY_GIGACHAT_API_KEY, key.trim()).apply()
        _gigaChatApiKey.value = key.trim()
    }

    fun loadOpenRouterApiKey(): String {
        // The same prefix check as loadApiKey, so a prefixed OpenRouter key reads as empty in
        // getEffectiveApiKey and in the backup payload.
        val key = prefs.getString(KEY_OPENROUTER_API_KEY, "") ?: ""
        // Ключ с этим префиксом отбрасывается
        if (key.startsWith("sk-or-v1-REVOKED_KEY_PREFIX")) {
            return ""
        }
        return key.trim()
    }

    fun setOpenRouterApiKey(key: String) {
        prefs.edit().putString(KEY_OPENROUTER_API_KEY, key.trim()).apply()
        _openRouterApiKey.value = key.trim()
    }

    fun loadArmtekApiKey(): String {
        return prefs.getString(KEY_ARMTEK_API_KEY, "") ?: ""
    }

    fun setArmtekApiKey(key: String) {
        prefs.edit().putString(KEY_ARMTEK_API_KEY, key.trim()).apply()
        _armtekApiKey.value = key.trim()
    }

    fun loadAutoeuroApiKey(): String {
        return prefs.getString(KEY_AUTOEURO_API_KEY, "") ?: ""
    }

    fun setAutoeuroApiKey(key: String) {
        prefs.edit().putString(KEY_AUTOEURO_API_KEY, key.trim()).apply()
        _autoeuroApiKey.value = key.trim()
    }

    fun loadTrinityApiKey(): String {
        return prefs.getString(KEY_TRINITY_API_KEY, "") ?: ""
    }

    fun setTrinityApiKey(key: String) {
        prefs.edit().putString(KEY_TRINITY_API_KEY, key.trim()).apply()
        _trinityApiKey.value = key.trim()
    }

    fun loadZzapApiKey(): String {
        return prefs.getString(KEY_ZZAP_API_KEY, "") ?: ""
    }

    fun setZzapApiKey(key: String) {
        prefs.edit().putString(KEY_ZZAP_API_KEY, key.trim()).apply()
        _zzapApiKey.value = key.trim()
    }

    fun loadAutodocApiKey(): String {
        return prefs.getString(KEY_AUTODOC_API_KEY, "") ?: ""
    }

    fun setAutodocApiKey(key: String) {
        prefs.edit().putString(KEY_AUTODOC_API_KEY, key.trim()).apply()
        _autodocApiKey.value = key.trim()
    }

    fun loadCloudProvider(): String {
        return prefs.getString(KEY_CLOUD_PROVIDER, "none") ?: "none"
    }

    /**
     * Unlike the other string setters, the provider is stored exactly as given, without trimming;
     * "none" is what loadCloudProvider returns when nothing is stored.
     */
    fun setCloudProvider(provider: String) {
        prefs.edit().putString(KEY_CLOUD_PROVIDER, provider).apply()
        _cloudProvider.value = provider
    }

    fun loadYandexDiskToken(): String {
        return prefs.getString(KEY_YANDEX_DISK_TOKEN, "") ?: ""
    }

    fun setYandexDiskToken(token: String) {
        prefs.edit().putString(KEY_YANDEX_DISK_TOKEN, token.trim()).apply()
        _yandexDiskToken.value = token.trim()
    }

    fun loadGoogleDriveToken(): String {
        return prefs.getString(KEY_GOOGLE_DRIVE_TOKEN, "") ?: ""
    }

    fun setGoogleDriveToken(token: String) {
        prefs.edit().putString(KEY_GOOGLE_DRIVE_TOKEN, token.trim()).apply()
        _googleDriveToken.value = token.trim()
    }

    fun loadAutoSyncEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_SYNC_ENABLED, false)
    }

    fun setAutoSyncEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SYNC_ENABLED, enabled).apply()
        _isAutoSyncEnabled.value = enabled
    }

    /**
     * 0 when no sync time has been stored; restoreFromBackupJson sets it on success.
     */
    fun loadLastSyncTime(): Long {
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
    }

    fun setLastSyncTime(time: Long) {
        prefs.edit().putLong(KEY_LAST_SYNC_TIME, time).apply()
        _lastSyncTime.value = time
    }

    /**
     * Resolution order: a model naming GigaChat wins over everything; builtin mode then yields
     * only the OpenRouter key or an empty string; any other mode returns the first non-blank of
     * the Gemini, OpenRouter and generic keys. Example: mode custom, Gemini key blank, OpenRouter
     * key set, so the OpenRouter key is returned. An empty result is a normal outcome that
     * canUseServerAi reads as no key.
     */
    fun getEffectiveApiKey(): String {
        val model = loadSelectedModel()
        // The contains test matches ids such as "vendor/gigachat-pro" in any case. The GigaChat
        // key is returned even when blank, and the proxy mode is not consulted on this path.
        if (model.startsWith("GigaChat", ignoreCase = true) || model.contains("gigachat", ignoreCase = true)) {
            return loadGigaChatApiKey()
        }
        
        if (loadProxyMode() == PROXY_BUILTIN) {
            val openRouterKey = loadOpenRouterApiKey()
            if (openRouterKey.isNotBlank()) return openRouterKey
            // Без своего ключа запрос идёт через встроенный серверный прокси
            return ""
        }
        
        val geminiKey = loadGeminiApiKey()
        if (geminiKey.isNotBlank()) return geminiKey
        
        val openRouterKey = loadOpenRouterApiKey()
        if (openRouterKey.isNotBlank()) return openRouterKey
        
        return loadApiKey()
    }

    fun loadSelectedModel(): String {
        // Stored ids containing "2.0-flash", and one exact older id, read back as DEFAULT_MODEL,
        // so every caller that loads the model, including the backup, sees the default instead.
        // The stored value itself is not rewritten.
        val model = prefs.getString(KEY_MODEL, DEFAULT_MODEL) ?: DEFAULT_MODEL
        if (model.contains("2.0-flash") || model == "google/gemini-flash-1.5") {
            return DEFAULT_MODEL
        }
        return model
    }

    fun setSelectedModel(model: String) {
        // The id is stored and published exactly as passed, with no trimming and no remapping; the
        // remapping happens only on load, so selectedModel can hold an id that loadSelectedModel
        // reports differently.
        prefs.edit().putString(KEY_MODEL, model).apply()
        _selectedModel.value = model
    }

    fun loadCarProfile(): String {
        return prefs.getString(KEY_CAR_PROFILE, "") ?: ""
    }

    fun setCarProfile(profile: String) {
        prefs.edit().putString(KEY_CAR_PROFILE, profile.trim()).apply()
        _carProfile.value = profile.trim()
    }

    fun loadDarkTheme(): Boolean {
        // Dark theme is on when nothing has been stored.
        return prefs.getBoolean(KEY_DARK_THEME, true)
    }

    fun setDarkTheme(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_THEME, enabled).apply()
        _isDarkTheme.value = enabled
    }

    fun getActiveSessionId(): Long {
        // -1 when no session has been stored. There is no flow for this value, so callers must
        // read it on demand.
        return prefs.getLong(KEY_ACTIVE_SESSION_ID, -1L)
    }

    fun setActiveSessionId(sessionId: Long) {
        prefs.edit().putLong(KEY_ACTIVE_SESSION_ID, sessionId).apply()
    }

    // --- Proxy Configuration Functions ---

    fun loadProxyMode(): String {
        // Builtin is the mode when nothing is stored, so a fresh install takes the builtin
        // branches of getEffectiveApiKey and getEffectiveProxyUrl.
        return prefs.getString(KEY_PROXY_MODE, PROXY_BUILTIN) ?: PROXY_BUILTIN
    }

    fun setProxyMode(mode: String) {
        // The mode is stored unchecked; a value outside the three PROXY_ constants makes
        // getEffectiveProxyUrl return null and fails the direct-mode test in canUseServerAi.
        prefs.edit().putString(KEY_PROXY_MODE, mode).apply()
        _proxyMode.value = mode
    }

    fun loadCustomProxyUrl(): String {
        return prefs.getString(KEY_CUSTOM_PROXY_URL, "") ?: ""
    }

    fun setCustomProxyUrl(url: String) {
        prefs.edit().putString(KEY_CUSTOM_PROXY_URL, url.trim()).apply()
        _customProxyUrl.value = url.trim()
    }

    fun getEffectiveProxyUrl(): String? {
        // null comes back both for direct mode and for custom mode with a blank URL, so the result
        // alone cannot tell those apart; builtin mode always yields the constant URL.
        return when (loadProxyMode()) {
            PROXY_BUILTIN -> {
                BUILTIN_PROXY_URL
            }
            PROXY_CUSTOM -> {
                loadCustomProxyUrl().takeIf { it.isNotBlank() }
            }
            PROXY_DIRECT -> {
                null
            }
            else -> null
        }
    }

    /**
     * Carries only the provider keys, model, car profile and proxy settings; the generic key,
     * subscription state, email, sync tokens, theme, country and language are left out. Values
     * pass through the load functions, so a prefixed OpenRouter key is written as empty and old
     * model ids as DEFAULT_MODEL. toString(2) indents by two spaces.
     */
    fun createBackupJsonPayload(): String {
        return JSONObject().apply {
            put("version", "1.0")
            put("timestamp", System.currentTimeMillis())
            put("geminiApiKey", loadGeminiApiKey())
            put("gigaChatApiKey", loadGigaChatApiKey())
            put("openRouterApiKey", loadOpenRouterApiKey())
            put("armtekApiKey", loadArmtekApiKey())
            put("autoeuroApiKey", loadAutoeuroApiKey())
            put("trinityApiKey", loadTrinityApiKey())
            put("zzapApiKey", loadZzapApiKey())
            put("autodocApiKey", loadAutodocApiKey())
            put("selectedModel", loadSelectedModel())
            put("carProfile", loadCarProfile())
            put("proxyMode", loadProxyMode())
            put("customProxyUrl", loadCustomProxyUrl())
        }.toString(2)
    }

    fun restoreFromBackupJson(jsonStr: String): Boolean {
        return try {
            // Malformed text throws here, before anything changes, and the method returns false.
            // Fields absent from the backup leave current values alone, and "version" and
            // "timestamp" are not read. If a later step throws, the setters already run have
            // stored and published their values, so a partial restore is reported as false.
            val json = JSONObject(jsonStr)
            if (json.has("geminiApiKey")) setGeminiApiKey(json.getString("geminiApiKey"))
            if (json.has("gigaChatApiKey")) setGigaChatApiKey(json.getString("gigaChatApiKey"))
            if (json.has("openRouterApiKey")) setOpenRouterApiKey(json.getString("openRouterApiKey"))
            if (json.has("armtekApiKey")) setArmtekApiKey(json.getString("armtekApiKey"))
            if (json.has("autoeuroApiKey")) setAutoeuroApiKey(json.getString("autoeuroApiKey"))
            if (json.has("trinityApiKey")) setTrinityApiKey(json.getString("trinityApiKey"))
            if (json.has("zzapApiKey")) setZzapApiKey(json.getString("zzapApiKey"))
            if (json.has("autodocApiKey")) setAutodocApiKey(json.getString("autodocApiKey"))
            if (json.has("selectedModel")) setSelectedModel(json.getString("selectedModel"))
            if (json.has("carProfile")) setCarProfile(json.getString("carProfile"))
            if (json.has("proxyMode")) setProxyMode(json.getString("proxyMode"))
            if (json.has("customProxyUrl")) setCustomProxyUrl(json.getString("customProxyUrl"))
            
            // Reached only after every present field was applied, so a successful restore also
            // counts as a sync.
            setLastSyncTime(System.currentTimeMillis())
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /**
         * These strings name entries in the existing preference file; renaming one leaves the old
         * value orphaned and its load function falls back to its default.
         */
        private const val KEY_API_KEY = "api_key"
        private const val KEY_GEMINI_API_KEY = "gemini_api_key"
        private const val KEY_GIGACHAT_API_KEY = "gigachat_api_key"
        private const val KEY_OPENROUTER_API_KEY = "openrouter_api_key"
        private const val KEY_ARMTEK_API_KEY = "armtek_api_key"
        private const val KEY_AUTOEURO_API_KEY = "autoeuro_api_key"
        private const val KEY_TRINITY_API_KEY = "trinity_api_key"
        private const val KEY_ZZAP_API_KEY = "zzap_api_key"
        private const val KEY_AUTODOC_API_KEY = "autodoc_api_key"

        // Cloud Synchronization Keys
        private const val KEY_CLOUD_PROVIDER = "cloud_provider"
        private const val KEY_YANDEX_DISK_TOKEN = "yandex_disk_token"
        private const val KEY_GOOGLE_DRIVE_TOKEN = "google_drive_token"
        private const val KEY_AUTO_SYNC_ENABLED = "auto_sync_enabled"
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"

        private const val KEY_MODEL = "selected_model"
        private const val KEY_CAR_PROFILE = "car_profile"
        private const val KEY_DARK_THEME = "dark_theme"
        private const val KEY_ACTIVE_SESSION_ID = "active_session_id"
        private const val KEY_PROXY_MODE = "proxy_mode"
        private const val KEY_CUSTOM_PROXY_URL = "custom_proxy_url"

        // Global App Configuration keys
        private const val KEY_SELECTED_COUNTRY = "selected_country"
        private const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_IS_PRO = "is_pro_active"
        private const val KEY_IS_PRO_PLUS = "is_pro_plus_active"
        private const val KEY_USER_EMAIL = "user_account_email"
        private const val KEY_PRO_EXPIRES_AT = "pro_expires_at"
        private const val KEY_FIRST_LAUNCH_TIME = "app_first_launch_time"

        // Default API key used when none is stored
        const val DEFAULT_API_KEY = ""
        const val DEFAULT_MODEL = "google/gemini-3.7-flash"
        /**
         * Only the last factor is Long, but the Int product before it is just 259,200, so nothing
         * overflows and the result is 259,200,000 ms.
         */
        const val TRIAL_DURATION_MS = 3 * 24 * 60 * 60 * 1000L // 3 дня бесплатного доступа

        // Default country and language
        const val DEFAULT_COUNTRY = "RU"
        const val DEFAULT_LANGUAGE = "ru"

        // Proxy Server Configuration
        const val PROXY_BUILTIN = "builtin"
        const val PROXY_CUSTOM = "custom"
        const val PROXY_DIRECT = "direct"
        const val BUILTIN_PROXY_URL = "https://ai-proxy.example/api/proxy/openrouter/v1/chat/completions"
        const val BUILTIN_GEMINI_PROXY_URL = "https://ai-proxy.example/api/proxy/openrouter/v1/chat/completions"

        const val DEFAULT_CAR_PROFILE =
            "Универсальный профиль (Любое авто)"
    }
}
