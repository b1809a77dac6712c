package com.fenvavia.ai.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.MainActivity
import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.await
import com.fenvavia.ai.data.local.PreferencesManager.Companion.PROXY_BUILTIN
import com.fenvavia.ai.data.local.PreferencesManager.Companion.PROXY_CUSTOM
import com.fenvavia.ai.data.local.PreferencesManager.Companion.PROXY_DIRECT
import com.fenvavia.ai.data.remote.GoogleDriveService
import com.fenvavia.ai.data.remote.YandexDiskService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings jobs from MainActivity → "Настройки", by clicks and typing, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestSupport.freshAppRule()).around(rule)

    private val prefs get() = (rule.activity.application as FenvaViaApp).preferencesManager
    private val synced = "✅ Данные синхронизированы с облаком"

    private fun open() = rule.onNodeWithText("Настройки").performClick()
    private fun node(m: SemanticsMatcher) = rule.onNode(m).performScrollTo()
    private fun field(label: String) = node(hasText(label, substring = true) and hasSetTextAction())
    private fun click(text: String) = node(hasText(text) and hasClickAction()).performClick()
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun await(cond: () -> Boolean) = rule.await(cond)
    private fun awaitText(text: String) = await { shown(hasText(text)) }

    /** The text as the field draws it (masked or not). */
    private fun drawnText(label: String): String {
        val out = mutableListOf<TextLayoutResult>()
        field(label).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out.first().layoutInput.text.text
    }

    private fun saveProfile(p: String) {
        field(prefs.loadCarProfile().ifEmpty { "N46B20" }).performTextReplacement(p)
        click("Сохранить профиль")
    }

    @Test
    fun aiAndShopKeysAreSavedAndOpenRouterKeyRevealed() {
        open()
        field("Ключ Gemini API").performTextInput("AIzaOwnKey")
        click("Сохранить ключ Gemini")
        field("Ключ авторизации GigaChat").performTextInput("Z2lnYTpzZWNyZXQ=")
        click("Сохранить ключ GigaChat")
        field("Ключ OpenRouter API").performTextInput("sk-or-v1-own")
        assertEquals("•".repeat(12), drawnText("Ключ OpenRouter API"))
        node(hasClickAction() and hasAnyAncestor(hasText("Ключ OpenRouter API") and hasSetTextAction())).performClick()
        assertEquals("sk-or-v1-own", drawnText("Ключ OpenRouter API"))
        click("Сохранить ключ OpenRouter")
        assertEquals(listOf("AIzaOwnKey", "Z2lnYTpzZWNyZXQ=", "sk-or-v1-own"),
            listOf(prefs.loadGeminiApiKey(), prefs.loadGigaChatApiKey(), prefs.loadOpenRouterApiKey()))

        val shops = listOf("Armtek API key", "AutoEuro API key", "Trinity Parts API key", "ZZap API key", "Autodoc / Exist")
        shops.forEachIndexed { i, p -> field(p).performTextInput("shop-$i") }
        click("Save keys")
        assertEquals(List(5) { "shop-$it" }, with(prefs) {
            listOf(loadArmtekApiKey(), loadAutoeuroApiKey(), loadTrinityApiKey(), loadZzapApiKey(), loadAutodocApiKey())
        })
    }

    @Test
    fun profileModelThemeCountryAndLanguageAreStored() {
        open()
        saveProfile("Lada Vesta 1.6 2019")
        assertEquals("Lada Vesta 1.6 2019", prefs.loadCarProfile())

        node(hasContentDescription("Expand") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        val claude = "🧠 Claude 3.7 Sonnet (Флагман гибридного мышления)"
        rule.onNodeWithText(claude).performScrollTo().performClick()
        assertEquals("anthropic/claude-3.7-sonnet", prefs.loadSelectedModel())
        awaitText(claude)

        assertTrue(prefs.isDarkTheme.value)
        node(isToggleable() and !hasTestTag("settings_auto_sync_switch")).performClick()
        assertFalse(prefs.isDarkTheme.value)

        click("Россия")
        rule.onNode(hasText("Казахстан") and hasClickAction()).performClick()
        assertEquals("KZ", prefs.loadSelectedCountry())
        node(hasText("Казахстан") and hasClickAction()).assertExists()

        click("Русский")
        rule.onNode(hasText("English") and hasClickAction()).performClick()
        assertEquals("en", prefs.loadAppLanguage())
    }

    @Test
    fun proxyModesCustomUrlAndConnectionTest() {
        open()
        fun radio(label: String) = node(isSelectable() and hasAnyAncestor(hasText(label, substring = true))).performClick()
        val reply = "[stand-in google/gemini-3.7-flash] messages: 2, image: no. Ответ на: Проверка связи"
        radio("Direct Connection")
        assertEquals(PROXY_DIRECT, prefs.loadProxyMode())
        assertFalse(shown(hasText("URL прокси-сервера")))
        radio("Resolve-Proxy")
        assertEquals(PROXY_BUILTIN, prefs.loadProxyMode())
        click("Проверить связь с ИИ")
        awaitText(reply)
        click(reply)

        radio("Custom Proxy")
        assertEquals(PROXY_CUSTOM, prefs.loadProxyMode())
        field("URL прокси-сервера").performTextInput("https://localhost/v1/chat/completions")
        click("💾")
        assertEquals("https://localhost/v1/chat/completions", prefs.loadCustomProxyUrl())
        assertFalse(shown(hasText(reply)))
        click("Проверить связь с ИИ")
        awaitText(reply)
    }

    /** Backup with [token] on the [tab] provider, change the profile with auto-sync off, restore the backup. */
    private fun cloudRoundTrip(tab: String, tokenLabel: String, token: String) {
        open()
        saveProfile("Kia Rio 2015")
        click(tab)
        field(tokenLabel).performTextInput(token)
        click("Выгрузить в облако")
        awaitText(synced)
        assertTrue(prefs.isAutoSyncEnabled.value)
        node(hasTestTag("settings_auto_sync_switch")).performClick()
        assertFalse(prefs.isAutoSyncEnabled.value)
        saveProfile("Kia Rio 2099")
        assertFalse(shown(hasText(synced)))
        click("Загрузить из облака")
        await { prefs.loadCarProfile() == "Kia Rio 2015" }
        awaitText(synced)
    }

    @Test
    fun yandexDiskBackupAndRestore() {
        val token = "AQAA-" + UUID.randomUUID()
        cloudRoundTrip("📀 Яндекс", "Токен Яндекс Диска", token)
        assertEquals("yandex", prefs.loadCloudProvider())
        val held = runBlocking { YandexDiskService().downloadBackup(token) }.getOrThrow()
        assertTrue(held, held.contains("\"carProfile\": \"Kia Rio 2015\""))
    }

    @Test
    fun googleDriveBackupRestoreAndDisconnect() {
        val token = runBlocking {
            GoogleDriveService().exchangeCodeForToken("auth-code", "http://127.0.0.1:54321/callback")
        }.getOrThrow()
        cloudRoundTrip("🌀 Google", "Токен Google Диска", token)
        assertEquals(listOf("google", token), listOf(prefs.loadCloudProvider(), prefs.loadGoogleDriveToken()))

        node(hasTestTag("settings_disconnect_cloud")).performClick()
        assertEquals(listOf("none", "", ""),
            listOf(prefs.loadCloudProvider(), prefs.loadGoogleDriveToken(), prefs.loadYandexDiskToken()))
        assertFalse(prefs.loadAutoSyncEnabled())
        assertFalse(shown(hasTestTag("settings_disconnect_cloud")))
    }

    @Test
    fun proCodeAndActivationAreRefused() {
        open()
        val refused = "❌ Лицензионный сервер недоступен в тестовой среде: активация отклонена"
        field("Email").performTextInput("driver@example.com")
        click("Получить код")
        awaitText(refused)
        node(hasTestTag("settings_pro_status_close")).performClick()
        assertFalse(shown(hasText(refused)))

        field("Код активации").performTextInput("123456")
        click("Активировать")
        awaitText(refused)
        assertFalse(prefs.loadIsPro() || prefs.loadIsProPlus())
        assertEquals("", prefs.loadUserEmail())
        assertFalse(shown(hasText("⭐ PRO активен")) || shown(hasText("💎 PRO+ активен")))
    }
}
