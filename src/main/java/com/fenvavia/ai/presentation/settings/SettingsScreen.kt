/*
 * Builds the settings screen as one vertically scrolling column of cards, every one of them driven
 * by a SettingsViewModel. Settings arrive as view-model StateFlows read with collectAsState. Text
 * settings are copied into local edit buffers and go back to the view model only when a button,
 * icon, switch, radio or menu item calls an update, save or connect method. Each buffer is
 * remembered with its stored value as the key, so a new value from the view model replaces
 * whatever the user had typed. Results such as the save notice, PRO status, sync status and
 * connection test also arrive as flows and are cleared by calls like dismissNotification,
 * clearProStatus, clearSyncStatus and resetTestState.
 */
package com.fenvavia.ai.presentation.settings

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.fenvavia.ai.R
import com.fenvavia.ai.core.util.AutoPartsStoreHelper
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.core.theme.orangePrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The opt-in covers Material 3 APIs marked experimental, such as the TopAppBar in the scaffold.
 * The screen holds no persistent state of its own. Everything durable lives in viewModel, and the
 * remembered values here are edit buffers, menu flags and visibility flags that are lost when the
 * screen leaves composition. The modifier is applied only to the outer Scaffold, combined with
 * fillMaxSize.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    modifier: Modifier = Modifier
) {
    // The context is read once per composition and captured by click lambdas. It is used for
    // string lookups, the save toast and the ACTION_VIEW intents that open the browser.
    val context = LocalContext.current
    
    // collectAsState subscribes to each StateFlow for as long as the screen is composed. Any
    // emission recomposes the readers. These three keys are also the remember keys for the
    // editable key fields further down.
    val geminiApiKey by viewModel.geminiApiKey.collectAsState()
    val gigaChatApiKey by viewModel.gigaChatApiKey.collectAsState()
    val openRouterApiKey by viewModel.openRouterApiKey.collectAsState()
    
    // API-ключи для агрегаторов
    val armtekApiKey by viewModel.armtekApiKey.collectAsState()
    // These aggregator keys are read only as remember keys for the buffers passed to
    // SettingsApiKeysContent. A new stored value from any of them resets the matching buffer.
    val autoeuroApiKey by viewModel.autoeuroApiKey.collectAsState()
    val trinityApiKey by viewModel.trinityApiKey.collectAsState()
    val zzapApiKey by viewModel.zzapApiKey.collectAsState()
    val autodocApiKey by viewModel.autodocApiKey.collectAsState()
    
    // Holds a model id, not a label. It is turned into a label by a lookup in availableModels, and
    // a stored id that is missing from that list is shown as it stands.
    val selectedModel by viewModel.selectedModel.collectAsState()
    // carProfile seeds an edit buffer. isDarkTheme is bound straight to the theme switch with no
    // buffer, so the switch shows only what the view model has emitted.
    val carProfile by viewModel.carProfile.collectAsState()
    val isDarkTheme by viewModel.isDarkTheme.collectAsState()
    // A mode id that must equal one of the ids in the proxy mode list (PreferencesManager.PROXY_DIRECT,
    // PROXY_BUILTIN, PROXY_CUSTOM) for a radio to show as selected.
    val proxyMode by viewModel.proxyMode.collectAsState()
    // Seeds the custom proxy URL buffer. The URL is stored only when the save icon inside the URL
    // field is tapped.
    val customProxyUrl by viewModel.customProxyUrl.collectAsState()
    // A flag consumed by the LaunchedEffect below. A true value produces one toast, followed by a
    // call to dismissNotification.
    val savedNotification by viewModel.savedNotification.collectAsState()
    // Compared by type against TestConnectionState.Testing, Success and Error. Every other state
    // falls through to the idle branch of the test button and shows no result card.
    val testConnectionState by viewModel.testConnectionState.collectAsState()
    
    // Параметры Cloud Sync & Локальные Настройки
    val cloudProvider by viewModel.cloudProvider.collectAsState()
    // Both tokens seed separate buffers, so each provider keeps its own typed text when the user
    // switches between them.
    val yandexDiskToken by viewModel.yandexDiskToken.collectAsState()
    val googleDriveToken by viewModel.googleDriveToken.collectAsState()
    // Bound directly to the auto-sync switch, with no local copy.
    val isAutoSync by viewModel.isAutoSyncEnabled.collectAsState()
    // Nullable. Null hides the sync result card, and a text starting with "✅" is shown in the
    // success style with the localized synced message instead of the raw text.
    val syncStatus by viewModel.syncStatus.collectAsState()
    // Milliseconds since the epoch, as taken by java.util.Date. A value of zero or below hides the
    // "last sync" line.
    val lastSyncTime by viewModel.lastSyncTime.collectAsState()

    // Страна и локализация
    val selectedCountry by viewModel.selectedCountry.collectAsState()
    // A language code. "en" and "ru" get their own labels, and any other value, "system" included,
    // is shown as "System".
    val appLanguage by viewModel.appLanguage.collectAsState()

    // Состояния: Аутентификация / PRO
    val isPro by viewModel.isPro.collectAsState()
    // isPro and isProPlus are each collected twice: once here, as plain values for the card
    // border, and again further down as State objects for SettingsCardContent.
    val isProPlus by viewModel.isProPlus.collectAsState()
    val userEmail by viewModel.userEmail.collectAsState()
    // Kept as a State object rather than unwrapped with "by", so the object itself can be handed
    // to SettingsCardContent, which reads .value where it needs it.
    val proExpiresAt = viewModel.proExpiresAt.collectAsState()
    // Null hides the status line. A leading "❌" shows it in red.
    val proActionStatus = viewModel.proActionStatus.collectAsState()
    // One loading flag shared by both PRO buttons. The activate button shows the spinner.
    val isProLoading = viewModel.isProLoading.collectAsState()

    // Keyed on userEmail, so a change in the signed-in email replaces the typed text. The
    // MutableState is passed whole to SettingsCardContent, which can both read and write it.
    val emailInput = remember(userEmail) { mutableStateOf(userEmail) }
    // Not keyed, so a typed code survives recompositions and changes in PRO state.
    val codeInput = remember { mutableStateOf("") }

    // Выбор вкладки облачного хранилища
    var selectedCloudTab by remember { mutableStateOf("yandex") } // "yandex" | "google"
    // Keyed on the stored token. If the view model emits a new Yandex token, for example an empty
    // one after disconnectCloud, the text typed here is replaced by it.
    var yandexTokenInput by remember(yandexDiskToken) { mutableStateOf(yandexDiskToken) }
    var googleTokenInput by remember(googleDriveToken) { mutableStateOf(googleDriveToken) }

    // Локальные состояния полей
    var geminiApiKeyInput by remember(geminiApiKey) { mutableStateOf(geminiApiKey) }
    // The three AI key buffers follow the same rule. Text typed but not saved survives
    // recomposition, but it is overwritten as soon as the matching stored key changes, because the
    // stored key is the remember key.
    var gigaChatApiKeyInput by remember(gigaChatApiKey) { mutableStateOf(gigaChatApiKey) }
    var openRouterApiKeyInput by remember(openRouterApiKey) { mutableStateOf(openRouterApiKey) }
    
    // Локальные состояния агрегаторов
    val armtekApiKeyInput = remember(armtekApiKey) { mutableStateOf(armtekApiKey) }
    // Like the armtek buffer above, these are MutableState objects rather than delegated vars. All
    // five are handed to SettingsApiKeysContent together with the view model. Its result is passed
    // as the content of the aggregator Card, so it has to be a composable block with ColumnScope
    // as its receiver.
    val autoeuroApiKeyInput = remember(autoeuroApiKey) { mutableStateOf(autoeuroApiKey) }
    val trinityApiKeyInput = remember(trinityApiKey) { mutableStateOf(trinityApiKey) }
    val zzapApiKeyInput = remember(zzapApiKey) { mutableStateOf(zzapApiKey) }
    val autodocApiKeyInput = remember(autodocApiKey) { mutableStateOf(autodocApiKey) }
    
    // Keyed on the stored profile. Saving a new profile makes the flow emit, which rebuilds this
    // buffer from the stored value.
    var carProfileInput by remember(carProfile) { mutableStateOf(carProfile) }
    // Remembered at the top of the screen rather than inside the proxy card. Typed text therefore
    // survives while the URL field is hidden by a switch to another proxy mode, until
    // customProxyUrl itself changes.
    var customProxyUrlInput by remember(customProxyUrl) { mutableStateOf(customProxyUrl) }

    // The show/hide flags are not keyed, so each key field starts masked and keeps its toggle
    // until the screen leaves composition.
    var isGeminiVisible by remember { mutableStateOf(false) }
    var isGigaChatVisible by remember { mutableStateOf(false) }
    // A MutableState object rather than a delegated var, because OpenRouterKeyToggleButton
    // receives the state itself. The key field reads .value, so a change made by the toggle
    // recomposes the field's masking.
    val isOpenRouterVisible = remember { mutableStateOf(false) }

    // Pairs of (model id, menu label). The id is what updateSelectedModel stores, and list order is
    // menu order. The list is rebuilt on every recomposition, and a stored id missing from it is
    // shown raw.
    val availableModels = listOf(
        "google/gemini-3.7-flash" to "🔥 Gemini 3.7 Flash (Флагман 2026: суперскорость и точность)",
        "google/gemini-3.5-flash" to "⚡ Gemini 3.5 Flash (Новое поколение)",
        "google/gemini-3.1-pro" to "🎯 Gemini 3.1 Pro (Глубокий анализ поломок)",
        "google/gemini-2.0-flash-001" to "🚀 Gemini 2.0 Flash (Быстрый, мультимодальный)",
        "google/gemini-2.0-flash-lite-preview-02-05" to "✨ Gemini 2.0 Flash-Lite (Ультралегкий)",
        
        "anthropic/claude-3.7-sonnet" to "🧠 Claude 3.7 Sonnet (Флагман гибридного мышления)",
        "anthropic/claude-3.5-sonnet" to "✍️ Claude 3.5 Sonnet (Инструкции по ремонту)",
        "anthropic/claude-3.5-haiku" to "⚡ Claude 3.5 Haiku (Мгновенный ответ)",
        
        "openai/gpt-4o" to "👁️ OpenAI GPT-4o (Vision & Схемы)",
        "openai/gpt-4o-mini" to "🔹 OpenAI GPT-4o Mini (Экономичный)",
        "openai/o3-mini" to "🔬 OpenAI o3-mini (Диагностическая логика)",
        
        "GigaChat-Max" to "💚 Сбер GigaChat Max (Флагман РФ, без VPN)",
        "GigaChat-Pro" to "💚 Сбер GigaChat Pro (Продвинутый РФ, без VPN)",
        
        "deepseek/deepseek-chat" to "💡 DeepSeek V3",
        "deepseek/deepseek-r1" to "🔬 DeepSeek R1 (Пошаговые рассуждения)"
    )
    // Open flag for the model menu. It is set by the field's trailing icon and cleared by
    // dismissal or by picking a model.
    var isDropdownExpanded by remember { mutableStateOf(false) }

    // The effect is keyed on the flag, so it starts on first composition and again each time the
    // value changes. Only a true value shows the toast. The initial false and the false that
    // follows dismissNotification do nothing. A second save while the flag is still true does not
    // change the key, so it shows no second toast.
    LaunchedEffect(savedNotification) {
        if (savedNotification) {
            // The toast text is a literal here, not a string resource, so it is not localized.
            Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
            viewModel.dismissNotification()
        }
    }

    // In the body, padding(innerPadding) comes before verticalScroll so the content starts below
    // the top bar. The 16 dp padding comes after it, so that padding scrolls with the cards.
    // spacedBy(16.dp) puts 16 dp between consecutive cards.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.settings_title)) })
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Shape, width modifier and container colors are shared by every card below, so a
            // change here restyles them all. The PRO card adds a border, and the aggregator card
            // is built the same way but takes its content from SettingsApiKeysContent.
            val cardShape = RoundedCornerShape(14.dp)
            val cardModifier = Modifier.fillMaxWidth()
            val cardColors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )

            // Авторизация и доступ PRO
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors,
                border = if (isPro || isProPlus) {
                    // The 1.5 dp highlight border appears when either PRO flag is true. With both
                    // flags false, the null border leaves the default card outline.
                    BorderStroke(1.5.dp, orangePrimary)
                } else null
            ) {
                // Status, activation form, purchase links, licence check and logout.
                with(
                    SettingsCardContent(
                        viewModel = viewModel,
                        emailInput = emailInput,
                        codeInput = codeInput,
                        isPro = viewModel.isPro.collectAsState(),
                        isProPlus = viewModel.isProPlus.collectAsState(),
                        isProLoading = isProLoading,
                        proExpiresAt = proExpiresAt,
                        proActionStatus = proActionStatus,
                        userEmail = viewModel.userEmail.collectAsState(),
                        context = context
                    )
                ) {
                    // with makes the SettingsCardContent instance the receiver, so Content() is
                    // its member. The block also runs inside the Card's ColumnScope, which the
                    // code after it relies on.
                    Content()
                }
                // Hides the PRO status line.
                if (proActionStatus.value != null) {
                    // Shown only while proActionStatus holds a value. The tap calls
                    // clearProStatus, and the button stays until that flow emits null.
                    // Modifier.align(Alignment.End) is available because Card content runs in
                    // ColumnScope.
                    TextButton(
                        onClick = { viewModel.clearProStatus() },
                        modifier = Modifier.align(Alignment.End).padding(end = 8.dp).testTag("settings_pro_status_close"),
                        colors = ButtonDefaults.textButtonColors(contentColor = orangePrimary)
                    ) {
                        Text("Скрыть статус")
                    }
                }
            }

            // Регион и Локализация
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                // The region card holds a header row plus two label-and-menu rows, one for the
                // country and one for the app language. Each row uses SpaceBetween, so the label
                // sits at the start and the menu button at the end.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Language,
                            contentDescription = "Language",
                            tint = orangePrimary
                        )
                        Text(
                            text = context.getString(R.string.language_country_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = context.getString(R.string.country_label),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        
                        // Remembered inside the row, so the country menu's open state is tied to
                        // this position in the tree. It starts closed each time the screen enters
                        // composition.
                        var isCountryExpanded by remember { mutableStateOf(false) }
                        Box {
                            // When selectedCountry matches no code in supportedCountries, the
                            // button shows the raw code. For example, a stored code absent from
                            // the list appears as it stands.
                            TextButton(
                                onClick = { isCountryExpanded = true },
                                colors = ButtonDefaults.textButtonColors(contentColor = orangePrimary)
                            ) {
                                // The stored country code is shown by its name from the list below.
                                Text(text = AutoPartsStoreHelper.supportedCountries.find { it.code == selectedCountry }?.name ?: selectedCountry)
                                Icon(
                                    imageVector = Icons.Default.ExpandMore,
                                    contentDescription = "Expand"
                                )
                            }
                            
                            // The country code is passed to updateCountry; the menu shows the names.
                            val availableCountries = AutoPartsStoreHelper.supportedCountries
                            // Placed in the same Box as the button, so the menu opens anchored to
                            // it. Items follow the order of supportedCountries. Picking one calls
                            // updateCountry with its code, even when it is already selected, and
                            // then closes the menu.
                            DropdownMenu(
                                expanded = isCountryExpanded,
                                onDismissRequest = { isCountryExpanded = false }
                            ) {
                                availableCountries.forEach { country ->
                                    DropdownMenuItem(
                                        text = { Text(country.name) },
                                        onClick = {
                                            viewModel.updateCountry(country.code)
                                            isCountryExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                    
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = context.getString(R.string.app_language_label),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        
                        Spacer(Modifier.height(2.dp))
                        
                        // The language menu's open flag, remembered in this row just as the
                        // country flag is remembered in its own.
                        var isLanguageExpanded by remember { mutableStateOf(false) }
                        Box {
                            TextButton(
                                onClick = { isLanguageExpanded = true },
                                colors = ButtonDefaults.textButtonColors(contentColor = orangePrimary)
                            ) {
                                // Label for the current code. For example, appLanguage "en" shows
                                // "English", while "system", an empty value or any code other than
                                // "en" and "ru" shows "System".
                                val langName = when (appLanguage) {
                                    "en" -> "English"
                                    "ru" -> "Русский"
                                    else -> "System"
                                }
                                Text(text = langName)
                                Icon(
                                    imageVector = Icons.Default.ExpandMore,
                                    contentDescription = "Expand"
                                )
                            }
                            
                            DropdownMenu(
                                expanded = isLanguageExpanded,
                                onDismissRequest = { isLanguageExpanded = false }
                            ) {
                                // Maps each menu label back to the code passed to updateLanguage.
                                // Picking "Русский", for example, sends "ru", and once the flow
                                // emits "ru" the button label becomes "Русский".
                                listOf("System", "Русский", "English").forEach { lang ->
                                    val langVal = when (lang) {
                                        "System" -> "system"
                                        "Русский" -> "ru"
                                        "English" -> "en"
                                        else -> "ru"
                                    }
                                    DropdownMenuItem(
                                        text = { Text(lang) },
                                        onClick = {
                                            viewModel.updateLanguage(langVal)
                                            isLanguageExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Облачное хранилище и синхронизация
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                // The cloud card runs top to bottom: provider switch, token field, sync result,
                // upload and restore buttons, Google sign-in, auto-sync switch, last sync time,
                // disconnect and token help. Every branch below picks its behaviour by comparing
                // cloudProvider with "yandex", "google" or "none".
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Cloud,
                            contentDescription = "Cloud",
                            tint = orangePrimary
                        )
                        Text(
                            text = context.getString(R.string.cloud_backup_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // Переключатель провайдеров Cloud
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceTint.copy(alpha = 0.05f), RoundedCornerShape(8.dp))
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Ids are what saveCloudProvider stores and what cloudProvider is compared
                        // with. The active option is filled with the accent color and the other is
                        // transparent. weight(1f) on each button splits the row evenly between the
                        // two.
                        val options = listOf("yandex" to "📀 Яндекс", "google" to "🌀 Google")
                        options.forEach { (id, label) ->
                            val active = cloudProvider == id
                            Button(
                                onClick = { viewModel.saveCloudProvider(id) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (active) orangePrimary else Color.Transparent,
                                    contentColor = if (active) Color.White else MaterialTheme.colorScheme.onSurface
                                ),
                                shape = RoundedCornerShape(6.dp),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }
                    
                    // Any provider other than "yandex", including "none", uses the Google buffer.
                    // With cloudProvider "none", for example, the field shows googleTokenInput and
                    // the upload button calls connectGoogleDrive.
                    val activeToken = if (cloudProvider == "yandex") yandexTokenInput else googleTokenInput
                    // Writes only to the buffer of the current provider. Text typed under one
                    // provider stays in its own buffer after switching to the other.
                    val onTokenChange: (String) -> Unit = { 
                        if (cloudProvider == "yandex") yandexTokenInput = it else googleTokenInput = it 
                    }
                    // The placeholder shown in the empty token field, chosen by the same provider
                    // test as the field value.
                    val tokenKey = if (cloudProvider == "yandex") "AQAAAAA..." else "ya29.a0Af88_"
                    
                    // Always masked with PasswordVisualTransformation. Unlike the AI key fields,
                    // this field has no visibility toggle.
                    OutlinedTextField(
                        value = activeToken,
                        onValueChange = onTokenChange,
                        label = { Text(if (cloudProvider == "yandex") context.getString(R.string.yandex_disk_token_label) else context.getString(R.string.google_drive_token_label)) },
                        placeholder = { Text(tokenKey) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    
                    // Copied to a local val because a property delegated with "by" cannot be
                    // smart-cast. The null check on currentSync lets startsWith be called on a
                    // String.
                    val currentSync = syncStatus
                    if (currentSync != null) {
                        // Replaces the text of any success status. A status like "✅ ..." is shown
                        // as this localized string, not as its own text.
                        val syncCopy = context.getString(R.string.cloud_sync_status_synced)
                        
                        // The tint depends only on the "✅" prefix. For example, a status beginning
                        // with "✅" gets the success tint, while any other text, such as a message
                        // starting with another symbol, gets the error tint and is shown unchanged
                        // in the error color.
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = if (currentSync.startsWith("✅")) Color(0xFF2E7D32).copy(alpha = 0.1f) else Color(0xFFB71C1C).copy(alpha = 0.1f)
                            ),
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = if (currentSync.startsWith("✅")) syncCopy else currentSync,
                                style = MaterialTheme.typography.labelMedium,
                                color = if (currentSync.startsWith("✅")) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(8.dp)
                            )
                            // OK calls clearSyncStatus. The card stays on screen until syncStatus
                            // becomes null.
                            TextButton(
                                onClick = { viewModel.clearSyncStatus() },
                                modifier = Modifier.align(Alignment.End).testTag("settings_sync_status_ok")
                            ) {
                                Text("OK")
                            }
                        }
                    }
                    
                    // кнопки действий: ЗАЛИТЬ / ВЫГРУЗИТЬ
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Uploads with the text currently in the field, passed straight to
                        // connectYandexDisk or connectGoogleDrive. The token does not have to be
                        // saved first, and any provider other than "yandex" takes the Google path.
                        Button(
                            onClick = { if (cloudProvider == "yandex") viewModel.connectYandexDisk(activeToken) else viewModel.connectGoogleDrive(activeToken) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = orangePrimary),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(context.getString(R.string.backup_to_cloud_btn))
                        }
                        // The two calls run in this order so the typed token reaches the view
                        // model through saveCloudToken before downloadFromActiveCloud is
                        // requested.
                        OutlinedButton(
                            onClick = { viewModel.saveCloudToken(activeToken); viewModel.downloadFromActiveCloud() },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = orangePrimary),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(context.getString(R.string.restore_from_cloud_btn))
                        }
                    }

                    // Вход через Google: браузер открывает страницу входа, токен приходит сам
                    if (cloudProvider == "google") {
                        // Shown only when cloudProvider is exactly "google". The view model builds
                        // the URL and hands it to this callback, which opens it with an
                        // ACTION_VIEW intent.
                        OutlinedButton(
                            onClick = {
                                viewModel.startGoogleOAuthFlow { url ->
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag("settings_google_sign_in"),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = orangePrimary),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Войти через Google")
                        }
                    }

                    // Автосинхронизация с облаком
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The switch's checked value comes from the flow. Each toggle passes the
                        // new checked value to toggleAutoSync, and the switch moves only after
                        // isAutoSync emits it.
                        Text(text = "Автосинхронизация", style = MaterialTheme.typography.bodyMedium)
                        Switch(
                            checked = isAutoSync,
                            onCheckedChange = { viewModel.toggleAutoSync(it) },
                            modifier = Modifier.testTag("settings_auto_sync_switch"),
                            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = orangePrimary)
                        )
                    }
                    // Only positive timestamps are shown, so the zero of a device that has never
                    // synced hides the line.
                    if (lastSyncTime > 0) {
                        // Built on each recomposition with the device's default locale. The
                        // pattern gives day.month.year and a 24-hour time, with no seconds.
                        val syncSdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                        Text(
                            text = "Последняя синхронизация: ${syncSdf.format(Date(lastSyncTime))}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // Стирает токены облака и выключает автосинхронизацию
                    if (cloudProvider != "none") {
                        // Shown for any provider other than "none", so it stays visible even when
                        // no token has been entered.
                        TextButton(
                            onClick = { viewModel.disconnectCloud() },
                            modifier = Modifier.testTag("settings_disconnect_cloud"),
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("Отключить облако")
                        }
                    }
                    
                    // Подсказка: где взять токен
                    Text(
                        text = context.getString(R.string.token_helper_title),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable {
                            // Opens the Yandex page when the provider is "yandex", and the Google
                            // page for every other provider, "none" included.
                            val url = if (cloudProvider == "yandex") {
                                "https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_CLIENT_ID"
                            } else {
                                "https://developers.google.com/oauthplayground"
                            }
                            // An ACTION_VIEW intent with an https Uri is handled by whichever app
                            // is the device's browser.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        }
                    )
                    // Help text chosen by the same provider test as the link above it. Both are
                    // fixed literals rather than string resources.
                    Text(
                        text = if (cloudProvider == "yandex") "Нажмите на ссылку выше. Яндекс попросит подтвердить разрешение — примите его, и вы получите готовый ключ в пути сайта (после #access_token=).\n\nЕсли вы хотите создавать собственный защищенный токен, авторизуйтесь, выберите App.Background или Disk API и сгенерируйте долгосрочный Access Token для прямых REST-запросов." 
                            else "Перейдите на Google OAuth Playground, настройте Drive API v3 с разрешением 'https://www.googleapis.com/auth/drive.appdata', авторизуйтесь аккаунтом Google и нажмите 'Exchange Authorization Code for Tokens' для получения Access Token.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Тест доступа (Network Path)
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                // The test card holds a header, an explanation, the test button and at most one
                // result card. Which result card appears depends only on the type of
                // testConnectionState.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Language,
                            contentDescription = "Connection Test",
                            tint = orangePrimary
                        )
                        Text(
                            text = "Тест Доступа и Прокси (Network Path)",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // Static help text. It does not change with the selected proxy mode.
                    Text(
                        text = "Если у вас есть сложности доступа к нейросетям РФ (Яндекс, DuckDuckGo LLM) или к прайс-листам запчастей из-за сетевых ограничений провайдера, включите кастомный прокси или resolve-мост. Это мгновенно решит сбои \"No address associated with hostname\".",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    
                    // Кнопка Test Connection
                    OutlinedButton(
                        onClick = { viewModel.testAiConnection() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = orangePrimary),
                        shape = RoundedCornerShape(8.dp),
                        enabled = testConnectionState !is TestConnectionState.Testing
                    ) {
                        // The button is disabled while the state is Testing, so a second test
                        // cannot start before the first ends. During that time it shows a 16 dp
                        // spinner and a "testing" label in place of the icon and the localized
                        // label.
                        when (testConnectionState) {
                            is TestConnectionState.Testing -> {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = orangePrimary, strokeWidth = 2.dp)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Тестирую мосты...")
                            }
                            else -> {
                                Icon(imageVector = Icons.Default.Language, contentDescription = "Test", modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(context.getString(R.string.test_connection_btn))
                            }
                        }
                    }
                    
                    // Отрисовка результата теста
                    if (testConnectionState is TestConnectionState.Success) {
                        // The cast is written out because testConnectionState is a delegated
                        // property, and the "is" check above does not smart-cast it. Tapping the
                        // card calls resetTestState, which hides the card once the state is no
                        // longer Success.
                        Card(
                            onClick = { viewModel.resetTestState() },
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF2E7D32).copy(alpha = 0.1f)),
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Text(
                                    text = (testConnectionState as TestConnectionState.Success).message,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = Color(0xFF2E7D32),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    } else if (testConnectionState is TestConnectionState.Error) {
                        // Same pattern as the success card, but it reads errorMessage from Error
                        // and draws in the error color. A tap here also goes through
                        // resetTestState.
                        Card(
                            onClick = { viewModel.resetTestState() },
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFB71C1C).copy(alpha = 0.1f)),
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    text = (testConnectionState as TestConnectionState.Error).errorMessage,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.error,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            // Режим сетевого подключения (прокси)
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                // The proxy card lists one selectable card per mode. The URL field below it
                // appears only when the custom mode is the current one.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Pairs of (stored mode id, label). The ids are what updateProxyMode stores and
                    // what proxyMode is compared with. Only the label parts are localized.
                    val modes = listOf(
                        PreferencesManager.PROXY_DIRECT to "🌐 Direct Connection",
                        PreferencesManager.PROXY_BUILTIN to "🔄 Resolve-Proxy (" + context.getString(R.string.proxy_public_resolve) + ")",
                        PreferencesManager.PROXY_CUSTOM to "🛡️ Custom Proxy (" + context.getString(R.string.proxy_custom_proxy) + ")"
                    )
                    
                    // The card click and the radio click both call updateProxyMode with the same
                    // id, so either target selects the mode. The highlight follows proxyMode alone
                    // and changes only after the view model emits the new id.
                    modes.forEach { (modeId, modeName) ->
                        val isSelected = proxyMode == modeId
                        Card(
                            onClick = { viewModel.updateProxyMode(modeId) },
                            colors = CardDefaults.cardColors(
                                containerColor = if (isSelected) orangePrimary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.background
                            ),
                            border = BorderStroke(
                                width = if (isSelected) 1.5.dp else 1.dp,
                                color = if (isSelected) orangePrimary else MaterialTheme.colorScheme.outlineVariant
                            ),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                RadioButton(
                                    selected = isSelected,
                                    onClick = { viewModel.updateProxyMode(modeId) },
                                    colors = RadioButtonDefaults.colors(selectedColor = orangePrimary)
                                )
                                Text(
                                    text = modeName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    color = if (isSelected) orangePrimary else MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                    
                    // Поле ввода URL прокси, показывается если выбран PROXY_CUSTOM
                    if (proxyMode == PreferencesManager.PROXY_CUSTOM) {
                        // Visible only for PROXY_CUSTOM. Typing edits only the buffer. The save
                        // icon sends it to updateCustomProxyUrl, and the placeholder is a hint,
                        // not a default value.
                        OutlinedTextField(
                            value = customProxyUrlInput,
                            onValueChange = { customProxyUrlInput = it },
                            label = { Text(context.getString(R.string.proxy_url_label)) },
                            placeholder = { Text("http://127.0.0.1:8080") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            trailingIcon = {
                                IconButton(onClick = { viewModel.updateCustomProxyUrl(customProxyUrlInput) }) {
                                    Text("💾", style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        )
                    }
                }
            }

            // Ключи Gemini AI
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                // The Gemini, GigaChat and OpenRouter cards are built the same way: an icon
                // header, a description, a key field that can be masked or shown, and a save
                // button that sends the buffer to its own update method.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Key,
                            contentDescription = "Key",
                            tint = orangePrimary,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = context.getString(R.string.gemini_api_key_label),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = context.getString(R.string.gemini_description),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Masked unless isGeminiVisible is true. The trailing icon flips only that
                    // local flag, so showing the key never touches the stored value.
                    OutlinedTextField(
                        value = geminiApiKeyInput,
                        onValueChange = { geminiApiKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(context.getString(R.string.gemini_api_key_label)) },
                        placeholder = { Text("AIzaSy...") },
                        singleLine = true,
                        visualTransformation = if (isGeminiVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { isGeminiVisible = !isGeminiVisible }) {
                                Icon(
                                    imageVector = if (isGeminiVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    contentDescription = "Toggle Visibility"
                                )
                            }
                        },
                        shape = RoundedCornerShape(8.dp)
                    )

                    // Sends the buffer exactly as typed, an empty one included, to
                    // updateGeminiApiKey. Nothing here trims or checks it.
                    Button(
                        onClick = { viewModel.updateGeminiApiKey(geminiApiKeyInput) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = orangePrimary),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(context.getString(R.string.save_gemini_btn))
                    }
                }
            }

            // Ключи GigaChat AI
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Diamond,
                            contentDescription = "Diamond",
                            tint = orangePrimary,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = context.getString(R.string.gigachat_api_key_label),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = context.getString(R.string.gigachat_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Works like the Gemini field, with its own isGigaChatVisible flag, so
                    // revealing one key leaves the others masked.
                    OutlinedTextField(
                        value = gigaChatApiKeyInput,
                        onValueChange = { gigaChatApiKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(context.getString(R.string.gigachat_api_key_label)) },
                        placeholder = { Text("eyJhbG...") },
                        singleLine = true,
                        visualTransformation = if (isGigaChatVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { isGigaChatVisible = !isGigaChatVisible }) {
                                Icon(
                                    imageVector = if (isGigaChatVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    contentDescription = "Toggle Visibility"
                                )
                            }
                        },
                        shape = RoundedCornerShape(8.dp)
                    )

                    // Saves the GigaChat buffer through updateGigaChatApiKey. The change in the
                    // stored key then resets the buffer to the saved value.
                    Button(
                        onClick = { viewModel.updateGigaChatApiKey(gigaChatApiKeyInput) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = orangePrimary),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(context.getString(R.string.save_gigachat_btn))
                    }
                }
            }

            // Ключи OpenRouter AI
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Memory,
                            contentDescription = "Chip",
                            tint = orangePrimary,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = context.getString(R.string.openrouter_api_key_label),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = context.getString(R.string.openrouter_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // The masking reads isOpenRouterVisible.value, the same state object that
                    // OpenRouterKeyToggleButton receives, so the toggle and the field stay in
                    // step.
                    OutlinedTextField(
                        value = openRouterApiKeyInput,
                        onValueChange = { openRouterApiKeyInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(context.getString(R.string.openrouter_api_key_label)) },
                        placeholder = { Text("sk-or-v1-...") },
                        singleLine = true,
                        visualTransformation = if (isOpenRouterVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            OpenRouterKeyToggleButton(isOpenRouterVisible)
                        },
                        shape = RoundedCornerShape(8.dp)
                    )

                    // Saves the OpenRouter buffer through updateOpenRouterApiKey, in the same way
                    // as the other two key cards.
                    Button(
                        onClick = { viewModel.updateOpenRouterApiKey(openRouterApiKeyInput) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = orangePrimary),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(context.getString(R.string.save_openrouter_btn))
                    }
                }
            }

            // Интеграция агрегаторов запчастей (Aggregators)
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors,
                content = SettingsApiKeysContent(
                    armtekKeyInput = armtekApiKeyInput,
                    autoeuroKeyInput = autoeuroApiKeyInput,
                    trinityKeyInput = trinityApiKeyInput,
                    zzapKeyInput = zzapApiKeyInput,
                    autodocKeyInput = autodocApiKeyInput,
                    viewModel = viewModel
                )
            )

            // Паспорт Автомобиля (Car Profile)
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.DirectionsCar,
                            contentDescription = "Car",
                            tint = orangePrimary,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = context.getString(R.string.car_profile_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = context.getString(R.string.car_profile_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Not singleLine, and limited to 3 visible lines, so a longer profile scrolls
                    // inside the field. The placeholder is only a hint, and an empty profile is
                    // saved as an empty string.
                    OutlinedTextField(
                        value = carProfileInput,
                        onValueChange = { carProfileInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("BMW E90 320i 2008 N46B20, пробег 180к, коробка автомат") },
                        maxLines = 3,
                        shape = RoundedCornerShape(8.dp)
                    )

                    // Stores the buffer through updateCarProfile. Until this is pressed, the text
                    // exists only in carProfileInput.
                    Button(
                        onClick = { viewModel.updateCarProfile(carProfileInput) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = orangePrimary),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(context.getString(R.string.save_profile_btn))
                    }
                }
            }

            // Переключатель AI Модели
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = "Auto",
                            tint = orangePrimary,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = context.getString(R.string.select_ai_model_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Text(
                        text = context.getString(R.string.select_ai_model_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // The Box anchors the model menu to the field, so it opens below it.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // Looks up the label by id. For example, selectedModel
                        // "deepseek/deepseek-r1" shows that entry's label, while an id absent from
                        // availableModels appears as the raw id.
                        val currentModelLabel = availableModels.find { it.first == selectedModel }?.second ?: selectedModel

                        // Read-only, with an empty onValueChange. Only the trailing icon opens the
                        // menu, and tapping the text itself does nothing.
                        OutlinedTextField(
                            value = currentModelLabel,
                            onValueChange = {},
                            modifier = Modifier
                                .fillMaxWidth(),
                            readOnly = true,
                            trailingIcon = {
                                IconButton(onClick = { isDropdownExpanded = true }) {
                                    Icon(
                                        imageVector = Icons.Default.ExpandMore,
                                        contentDescription = "Expand"
                                    )
                                }
                            },
                            shape = RoundedCornerShape(8.dp)
                        )

                        // fillMaxWidth(0.9f) asks for 90% of the width available to the menu.
                        // Items follow the order of availableModels.
                        DropdownMenu(
                            expanded = isDropdownExpanded,
                            onDismissRequest = { isDropdownExpanded = false },
                            modifier = Modifier.fillMaxWidth(0.9f)
                        ) {
                            // Passes the id, not the label, to updateSelectedModel and then closes
                            // the menu. The field shows the new label once selectedModel emits.
                            availableModels.forEach { (modelVal, modelDesc) ->
                                DropdownMenuItem(
                                    text = { Text(modelDesc) },
                                    onClick = {
                                        viewModel.updateSelectedModel(modelVal)
                                        isDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Тема интерфейса
            Card(
                modifier = cardModifier,
                shape = cardShape,
                colors = cardColors
            ) {
                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Build,
                            contentDescription = "Build",
                            tint = orangePrimary,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Reuses the screen title string with the "⚙️ " prefix removed. When the
                        // string does not contain that exact text, replace leaves it unchanged.
                        Text(
                            text = context.getString(R.string.settings_title).replace("⚙️ ", ""),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Each toggle goes straight to updateDarkTheme with no save button. The switch
                    // reflects isDarkTheme, so it moves only when the view model emits the new
                    // value.
                    Switch(
                        checked = isDarkTheme,
                        onCheckedChange = { viewModel.updateDarkTheme(it) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = orangePrimary,
                            uncheckedThumbColor = Color.Gray,
                            uncheckedTrackColor = Color.LightGray
                        )
                    )
                }
            }
        }
    }
}
