package com.fenvavia.ai.parts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.MainActivity
import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PartsJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestSupport.freshAppRule()).around(rule)

    private val app get() = ApplicationProvider.getApplicationContext<FenvaViaApp>()
    private val prefs get() = app.getSharedPreferences("fenvavia_prefs", Context.MODE_PRIVATE)
    private val saved get() = runBlocking(Dispatchers.IO) { app.database.savedPartDao().getAllSavedParts().first() }

    private fun openParts(query: String = "") {
        rule.onNodeWithText("Запчасти").performClick()
        if (query.isNotEmpty()) rule.onNodeWithTag("parts_query").performTextInput(query)
    }

    private fun waitFor(m: SemanticsMatcher) = rule.await { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun search(expect: String) {
        rule.onNodeWithTag("parts_search").performClick()
        waitFor(hasText(expect, substring = true))
    }

    private fun attachPhoto() {
        val file = File(app.cacheDir, "part.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        rule.onNodeWithText("📷 Фото").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.onNodeWithText("📷 Фото прикреплено").assertExists()
    }

    @Test
    fun aiSearchShowsTheReply() {
        openParts("OC 90")
        search("Ответ на:")
        rule.onNodeWithTag("parts_result")
            .assertTextContains("[stand-in google/gemini-3.7-flash] messages: 2, image: no", substring = true)
            .assertTextContains("номером / описанием: OC 90", substring = true)
    }

    @Test
    fun photoNeedsTrialOrProPlusButTextSearchGoesAhead() {
        prefs.edit().putLong("app_first_launch_time", System.currentTimeMillis() - 4 * 86_400_000L).commit()
        openParts()
        attachPhoto()
        rule.onNodeWithTag("parts_search").performClick()
        rule.onNodeWithTag("parts_error").assertTextContains("доступно в тарифе PRO+", substring = true)
        rule.onNodeWithTag("parts_loading").assertDoesNotExist()
        rule.onNodeWithTag("parts_result").assertDoesNotExist()

        rule.onNodeWithText("📷 Фото прикреплено").performClick()
        rule.onNodeWithTag("parts_query").performTextInput("K015")
        search("image: no")

        prefs.edit().putLong("app_first_launch_time", System.currentTimeMillis()).commit()
        attachPhoto()
        search("image: yes")
    }

    @Test
    fun savesResultWithCarAndDeletesIt() {
        app.preferencesManager.setCarProfile("Lada Vesta 1.6")
        openParts("21080-1012005")
        search("Ответ на:")
        val result = rule.onNodeWithTag("parts_result").fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        rule.onNodeWithTag("parts_name").performScrollTo().performTextInput("Масляный фильтр")
        rule.onNodeWithTag("parts_save").performScrollTo().performClick()
        waitFor(hasText("Масляный фильтр") and !hasSetTextAction())
        val part = saved.single()
        assertEquals(listOf("21080-1012005", "Масляный фильтр", "Lada Vesta 1.6", result),
            listOf(part.partNumber, part.name, part.carCompatibility, part.notes))

        rule.onNodeWithContentDescription("Удалить запчасть").performScrollTo().performClick()
        waitFor(hasText("Пока ничего не сохранено"))
        assertEquals(0, saved.size)
    }

    @Test
    fun countryChipSwitchesShopsAndShopOpensBrowser() {
        openParts("OC 90/1")
        rule.onNodeWithText("🇰🇿 Казахстан").performScrollTo().performClick()
        assertEquals("KZ", app.preferencesManager.selectedCountry.value)
        assertEquals("KZ", prefs.getString("selected_country", null))
        rule.onNodeWithText("⚡ ZZap (Агрегатор)").assertDoesNotExist()
        rule.onNodeWithText("Сохранённые запчасти").performScrollTo() // the shop row is a horizontal scroll
        rule.onNodeWithText("🔴 Kaspi Магазин").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://kaspi.kz/shop/search/?text=OC901", intent.dataString)
    }

    @Test
    fun countryChosenInSettingsDrivesPartsShops() {
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Россия").performScrollTo().performClick()
        rule.onNodeWithText("Беларусь").performClick()
        assertEquals("BY", prefs.getString("selected_country", null))
        openParts()
        rule.onNodeWithText("🇧🇾 Bamper.by").assertExists()
        rule.onNodeWithText("⚡ ZZap (Агрегатор)").assertDoesNotExist()
    }
}
