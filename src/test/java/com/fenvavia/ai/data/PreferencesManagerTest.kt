package com.fenvavia.ai.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.local.PreferencesManager.Companion.DEFAULT_MODEL
import com.fenvavia.ai.data.local.PreferencesManager.Companion.PROXY_BUILTIN
import com.fenvavia.ai.data.local.PreferencesManager.Companion.PROXY_CUSTOM
import com.fenvavia.ai.data.local.PreferencesManager.Companion.PROXY_DIRECT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val app = ApplicationProvider.getApplicationContext<FenvaViaApp>()
    private val prefs get() = app.getSharedPreferences("fenvavia_prefs", Context.MODE_PRIVATE)
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() = TestSupport.freshApp()

    private fun launchedDaysAgo(days: Double) =
        prefs.edit().putLong("app_first_launch_time", System.currentTimeMillis() - (days * day).toLong()).commit()

    @Test
    fun effectiveApiKeyFollowsModelThenModeThenOrder() {
        val pm = app.preferencesManager
        pm.setGeminiApiKey("AIzaGem"); pm.setOpenRouterApiKey("sk-or-v1-own"); pm.setGigaChatApiKey("giga"); pm.setApiKey("generic")
        pm.setSelectedModel("GigaChat-Pro")
        listOf(PROXY_BUILTIN, PROXY_CUSTOM, PROXY_DIRECT).forEach { pm.setProxyMode(it); assertEquals(it, "giga", pm.getEffectiveApiKey()) }
        pm.setSelectedModel("sber/gigachat-lite")
        assertEquals("giga", pm.getEffectiveApiKey())

        pm.setSelectedModel(DEFAULT_MODEL)
        pm.setProxyMode(PROXY_BUILTIN)
        assertEquals("sk-or-v1-own", pm.getEffectiveApiKey())
        pm.setProxyMode(PROXY_DIRECT)
        assertEquals("AIzaGem", pm.getEffectiveApiKey())
        pm.setGeminiApiKey("")
        assertEquals("sk-or-v1-own", pm.getEffectiveApiKey())
        pm.setOpenRouterApiKey("")
        assertEquals("generic", pm.getEffectiveApiKey())
        pm.setGeminiApiKey("AIzaGem")
        pm.setProxyMode(PROXY_BUILTIN)
        assertEquals("", pm.getEffectiveApiKey())
    }

    @Test
    fun trialProPlusAndOwnKeyDecideServerAi() {
        val pm = app.preferencesManager
        assertEquals(3, pm.getTrialDaysLeft())
        assertTrue(pm.isTrialActive() && pm.canUseServerAi())
        launchedDaysAgo(1.5)
        assertEquals(2, pm.getTrialDaysLeft())
        launchedDaysAgo(2.99)
        assertEquals(1, pm.getTrialDaysLeft())

        launchedDaysAgo(4.0)
        assertEquals(0, pm.getTrialDaysLeft())
        assertFalse(pm.isTrialActive() || pm.canUseServerAi())
        pm.setProPlus(true)
        pm.setProExpiresAt(0)
        assertTrue(pm.canUseServerAi())
        pm.setProExpiresAt(System.currentTimeMillis() + day)
        assertTrue(pm.canUseServerAi())
        pm.setProExpiresAt(System.currentTimeMillis() - day)
        assertFalse(pm.canUseServerAi())

        pm.setOpenRouterApiKey("sk-or-v1-own")
        assertFalse(pm.canUseServerAi())
        pm.setProxyMode(PROXY_CUSTOM)
        assertFalse(pm.canUseServerAi())
        pm.setProxyMode(PROXY_DIRECT)
        assertTrue(pm.canUseServerAi())

        launchedDaysAgo(0.0)
        pm.setPro(true)
        assertFalse(pm.isTrialActive())
    }

    @Test
    fun effectiveProxyUrlPerMode() {
        val pm = app.preferencesManager
        assertEquals(PreferencesManager.BUILTIN_PROXY_URL, pm.getEffectiveProxyUrl())
        pm.setProxyMode(PROXY_CUSTOM)
        assertNull(pm.getEffectiveProxyUrl())
        pm.setCustomProxyUrl(" https://my.proxy/v1/chat/completions ")
        assertEquals("https://my.proxy/v1/chat/completions", pm.getEffectiveProxyUrl())
        pm.setProxyMode(PROXY_DIRECT)
        assertNull(pm.getEffectiveProxyUrl())
    }

    @Test
    fun retiredModelsAndRevokedKeysAreDroppedOnRead() {
        prefs.edit().putString("selected_model", "google/gemini-2.0-flash-001")
            .putString("openrouter_api_key", "sk-or-v1-REVOKED_KEY_PREFIX42")
            .putString("api_key", "sk-or-v1-REVOKED_KEY_PREFIX42").commit()
        val pm = PreferencesManager(app)
        assertEquals(DEFAULT_MODEL, pm.selectedModel.value)
        assertEquals("", pm.openRouterApiKey.value)
        pm.setProxyMode(PROXY_DIRECT)
        assertEquals("", pm.getEffectiveApiKey())
        prefs.edit().putString("selected_model", "google/gemini-flash-1.5").commit()
        assertEquals(DEFAULT_MODEL, pm.loadSelectedModel())
        prefs.edit().putString("selected_model", "google/gemini-3.5-flash").commit()
        assertEquals("google/gemini-3.5-flash", pm.loadSelectedModel())
    }

    @Test
    fun backupRoundTripAndBrokenPayload() {
        val pm = app.preferencesManager
        pm.setGeminiApiKey("AIzaOld"); pm.setArmtekApiKey("armtek"); pm.setSelectedModel("google/gemini-3.1-pro")
        pm.setCarProfile("Lada Vesta"); pm.setProxyMode(PROXY_CUSTOM); pm.setCustomProxyUrl("https://my.proxy/v1")
        val payload = pm.createBackupJsonPayload()

        pm.setGeminiApiKey("AIzaNew"); pm.setArmtekApiKey(""); pm.setSelectedModel("GigaChat-Max")
        pm.setCarProfile(""); pm.setProxyMode(PROXY_DIRECT); pm.setCustomProxyUrl("")
        assertFalse(pm.restoreFromBackupJson("{\"geminiApiKey\": \"AIzaBroken\""))
        assertEquals("AIzaNew", pm.geminiApiKey.value)
        assertEquals(0L, pm.lastSyncTime.value)

        val before = System.currentTimeMillis()
        assertTrue(pm.restoreFromBackupJson(payload))
        assertEquals("AIzaOld", pm.geminiApiKey.value)
        assertEquals("armtek", pm.loadArmtekApiKey())
        assertEquals("google/gemini-3.1-pro", pm.selectedModel.value)
        assertEquals("Lada Vesta", pm.loadCarProfile())
        assertEquals(PROXY_CUSTOM, pm.loadProxyMode())
        assertEquals("https://my.proxy/v1", pm.getEffectiveProxyUrl())
        assertTrue(pm.lastSyncTime.value >= before && pm.loadLastSyncTime() == pm.lastSyncTime.value)
    }
}
