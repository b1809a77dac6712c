package com.fenvavia.ai.diagnostics

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenvavia.ai.FenvaViaApp
import com.fenvavia.ai.MainActivity
import com.fenvavia.ai.TestSupport
import com.fenvavia.ai.await
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestSupport.freshAppRule()).around(rule)

    private fun diagnose(code: String, expectTag: String) {
        rule.onNodeWithText("Диагностика").performClick()
        rule.onNodeWithTag("dtc_input").performTextInput(code)
        rule.onNodeWithTag("dtc_run").performClick()
        rule.await { rule.onAllNodesWithTag(expectTag).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun decodesTypedCode() {
        diagnose(" p0300", "dtc_result")
        rule.onNodeWithTag("dtc_result")
            .assertTextContains("Ответ на: Расшифруй и дай пошаговую диагностику ошибки OBD-II: P0300", substring = true)
    }

    @Test
    fun keylessGeminiProxyShowsTheError() {
        val prefs = ApplicationProvider.getApplicationContext<FenvaViaApp>().preferencesManager
        prefs.setProxyMode("custom")
        prefs.setCustomProxyUrl("https://localhost/proxy/gemini")
        diagnose("P0171", "dtc_error")
        rule.onNodeWithTag("dtc_error").assertTextEquals("Неверный запрос (400): Проверьте правильность API ключа Gemini.")
        rule.onNodeWithTag("dtc_result").assertDoesNotExist()
    }
}
