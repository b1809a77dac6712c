package com.fenvavia.ai

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.fenvavia.ai.data.local.AppDatabase
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the stand-ins (stubs/) and a fresh install per test. */
object TestSupport {
    val app get() = ApplicationProvider.getApplicationContext<FenvaViaApp>()

    fun startStandIns() = stubs.StandIns.startOnce()

    /**
     * A fresh install with [prefs] preset, and the stand-ins. Robolectric made the Application before the test,
     * and AppDatabase keeps its instance across tests: it is closed and onCreate runs again, taking a new database
     * and the preset prefs. AndroidViewModelFactory keeps the first test's Application (robolectric#6251): cleared.
     */
    fun freshApp(vararg prefs: Pair<String, Any>) {
        startStandIns()
        app.getSharedPreferences("fenvavia_prefs", Context.MODE_PRIVATE).edit().apply {
            prefs.forEach { (k, v) ->
                when (v) { is Long -> putLong(k, v); is Boolean -> putBoolean(k, v); else -> putString(k, v as String) }
            }
        }.commit()
        val instance = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as AppDatabase?)?.close()
        instance.set(null, null)
        app.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** [freshApp] as an outer rule, so it runs before an activity rule launches MainActivity. */
    fun freshAppRule(vararg prefs: Pair<String, Any>) = object : ExternalResource() {
        override fun before() = freshApp(*prefs)
    }
}

/** waitUntil alone leaves coroutine resumptions posted to the main looper unrun at times: idle it too. */
fun ComposeTestRule.await(cond: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    cond()
}

fun ComposeTestRule.awaitText(text: String, shown: Boolean = true) = await {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
}
