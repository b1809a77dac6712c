package com.fenvavia.ai.settings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.data.remote.YandexDiskService
import com.fenvavia.ai.presentation.settings.SettingsViewModel
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules of SettingsViewModel on the real app, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<FenvaViaApp>()
    private val prefs get() = app.preferencesManager
    private lateinit var vm: SettingsViewModel
    private val refused = "❌ Лицензионный сервер недоступен в тестовой среде: "

    @Before
    fun setUp() {
        TestSupport.freshApp()
        vm = SettingsViewModel(app)
    }

    /** Runs the main looper (where results are posted from Dispatchers.IO) until [cond] holds. */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun proActionsCheckInputAndReportRefusal() {
        vm.sendLoginCode("driver.example.com")
        assertEquals("Укажите корректный Email", vm.proActionStatus.value)
        assertFalse(vm.isProLoading.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Укажите корректный Email", vm.proActionStatus.value)

        vm.verifyActivationCode("driver@example.com", " ", "android_test")
        assertEquals("Заполните email и код активации", vm.proActionStatus.value)
        assertFalse(vm.isProLoading.value)

        vm.verifyActivationCode("driver@example.com", "123456", "android_test")
        assertEquals("Проверка кода активации...", vm.proActionStatus.value)
        waitFor { !vm.isProLoading.value }
        assertEquals(refused + "активация отклонена", vm.proActionStatus.value)
        assertFalse(prefs.loadIsPro() || prefs.loadIsProPlus())
        assertEquals("", prefs.loadUserEmail())
    }

    @Test
    fun licenceCheckNeedsEmailAndKeepsLicenceWhenRefused() {
        vm.checkCurrentLicense()
        assertFalse(vm.isProLoading.value)
        assertNull(vm.proActionStatus.value)

        // A licence stored earlier must survive a refused check.
        prefs.setUserEmail("driver@example.com")
        prefs.setPro(true)
        prefs.setProExpiresAt(1234L)
        vm.checkCurrentLicense()
        assertTrue(vm.isProLoading.value)
        waitFor { !vm.isProLoading.value }
        assertTrue(prefs.loadIsPro())
        assertFalse(prefs.loadIsProPlus())
        assertEquals(1234L, prefs.loadProExpiresAt())
        assertEquals("driver@example.com", prefs.loadUserEmail())
        assertNull(vm.proActionStatus.value)
    }

    @Test
    fun yandexDownloadReportsMissingAndMalformedBackup() {
        vm.downloadFromActiveCloud()
        assertEquals("Сначала подключите Яндекс Диск или Google Диск", vm.syncStatus.value)

        val token = "AQAA-" + UUID.randomUUID()
        prefs.setCloudProvider("yandex")
        prefs.setYandexDiskToken(token)
        prefs.setCarProfile("Kia Rio 2015")
        vm.downloadFromActiveCloud()
        waitFor { vm.syncStatus.value!!.startsWith("❌") }
        assertEquals("❌ Ошибка загрузки: Файл бэкапа на Яндекс Диске еще не создан. Нажмите 'Выгрузить на Диск'.",
            vm.syncStatus.value)

        assertTrue(runBlocking { YandexDiskService().uploadBackup(token, "not json {") }.isSuccess)
        vm.downloadFromActiveCloud()
        waitFor { vm.syncStatus.value == "❌ Ошибка формата данных на Диске" }
        assertEquals("Kia Rio 2015", prefs.loadCarProfile())
        assertEquals(0L, prefs.loadLastSyncTime())
    }

    @Test
    fun googleOAuthCallbackNeedsTheIssuedState() {
        fun start(): String {
            var url: String? = null
            vm.startGoogleOAuthFlow { url = it }
            waitFor { url != null }
            return Regex("[?&]state=([^&]+)").find(url!!)!!.groupValues[1]
        }
        fun callback(query: String) = Socket("127.0.0.1", 54321).use { s ->
            s.getOutputStream().write("GET /callback?$query HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            s.getInputStream().readBytes().decodeToString()
        }

        val state = start()
        assertTrue(callback("code=4%2F0Abc&state=$state").startsWith("HTTP/1.1 200 OK"))
        waitFor { vm.syncStatus.value.let { it != null && (it.startsWith("❌") || it.startsWith("✅ Успешно")) } }
        assertEquals("✅ Успешно выгружено на Google Диск!", vm.syncStatus.value)
        assertTrue(prefs.loadGoogleDriveToken().startsWith("ya29."))
        assertEquals("google", prefs.loadCloudProvider())

        vm.disconnectCloud()
        start()
        val page = callback("code=4%2F0Abc&state=forged-$state")
        assertTrue(page, page.startsWith("HTTP/1.1 400 Bad Request") && page.contains("Ошибка авторизации"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", prefs.loadGoogleDriveToken())
        assertEquals("none", prefs.loadCloudProvider())

        // A browser that drops the connection before sending makes the read fail; the port must
        // be free for the next sign-in.
        start()
        Socket("127.0.0.1", 54321).apply { setSoLinger(true, 0) }.close()
        waitFor { vm.syncStatus.value?.startsWith("Статус Google") == true }
        val retried = start()
        assertTrue(callback("code=4%2F0Abc&state=$retried").startsWith("HTTP/1.1 200 OK"))
    }
}
