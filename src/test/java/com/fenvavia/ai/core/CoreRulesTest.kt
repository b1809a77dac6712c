package com.fenvavia.ai.core

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.fenvavia.ai.core.util.AutoPartsStoreHelper
import com.fenvavia.ai.core.util.LocaleHelper
import com.fenvavia.ai.domain.prompt.MechanicPrompts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val exist = AutoPartsStoreHelper.availableStores.first { it.id == "exist_ru" }

    @Test
    fun storeUrlKeepsLettersAndDigitsEncoded() {
        fun url(number: String) = AutoPartsStoreHelper.getStoreUrl(exist, number).removePrefix("https://exist.ru/Price/?pcode=")
        assertEquals("OC901", url(" OC 90/1.-"))
        assertEquals("%D0%92%D0%90%D0%972110", url("ВАЗ-2110"))
        assertEquals("%23%23", url(" ## "))
    }

    @Test
    fun unknownOrEmptyCountryFallsBackToRussianShops() {
        val russian = AutoPartsStoreHelper.availableStores.filter { it.countryCode == "RU" }
        assertEquals(russian, AutoPartsStoreHelper.getStoresForCountry("XX"))
        assertEquals(russian, AutoPartsStoreHelper.getStoresForCountry(""))
        assertEquals(setOf("KZ"), AutoPartsStoreHelper.getStoresForCountry("kz").map { it.countryCode }.toSet())
    }

    @Test
    fun blankNumberOpensNoShop() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AutoPartsStoreHelper.openStoreSearch(app, exist, "  ")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Введите номер или артикул детали", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localeForLanguageCode() {
        assertEquals(
            listOf("kk-KZ", "be-BY", "hy-AM", "uz-UZ", "ky-KG", "ru-RU", "ru-RU", "ru-RU"),
            listOf("kk", "BE", "Hy", "uz", "ky", "ru", "", "de").map { LocaleHelper.getLocale(it).toLanguageTag() }
        )
    }

    @Test
    fun promptsCarryProfileOnlyWhenGiven() {
        val parts = MechanicPrompts.getPartsFinderPrompt("Lada Vesta")
        assertTrue(parts.contains("(OEM, Aftermarket). Автомобиль: Lada Vesta.\n\nТВОЯ ЗАДАЧА:"))
        listOf(null, " ").forEach { assertFalse(MechanicPrompts.getPartsFinderPrompt(it).contains("Автомобиль:")) }

        val master = MechanicPrompts.getMasterMechanicPrompt("Kia Rio")
        assertTrue(master.contains("\nТЕКУЩИЙ АВТОМОБИЛЬ ПОЛЬЗОВАТЕЛЯ: Kia Rio."))
        assertTrue(master.contains("\nТВОЯ ЦЕЛЬ:"))
        listOf(null, "").forEach { assertFalse(MechanicPrompts.getMasterMechanicPrompt(it).contains("ТЕКУЩИЙ АВТОМОБИЛЬ")) }

        assertTrue(MechanicPrompts.getDtcDiagnosticPrompt("P0300", "Kia Rio").contains("OBD-II: P0300 для автомобиля Kia Rio.\n"))
        assertTrue(MechanicPrompts.getDtcDiagnosticPrompt("P0300", " ").contains("OBD-II: P0300.\n"))
    }
}
