package com.fenvavia.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithTheFiveNavigationLabels() {
        listOf("Чат", "История", "Диагностика", "Запчасти", "Настройки").forEach {
            rule.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
