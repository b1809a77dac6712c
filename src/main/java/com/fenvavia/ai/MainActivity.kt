/*
 * Hosts the Compose UI and keeps its language in step with PreferencesManager. attachBaseContext
 * applies the stored language before the activity starts. Inside setContent, the theme and
 * language flows drive recomposition. A language change builds a new configuration, updates the
 * JVM default locale and the activity resources, and recreates the whole navigation tree.
 */
package com.fenvavia.ai

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.fenvavia.ai.core.theme.FenvaViaTheme
import com.fenvavia.ai.core.util.LocaleHelper
import com.fenvavia.ai.presentation.navigation.AppNavigation
import java.util.Locale

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("fenvavia_prefs", MODE_PRIVATE)
        val langCode = prefs.getString("app_language", "ru") ?: "ru"
        // Update JVM default locale to the saved language
        Locale.setDefault(LocaleHelper.getLocale(langCode))
        super.attachBaseContext(LocaleHelper.getLocalizedContext(newBase, langCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // This cast fails with ClassCastException unless the manifest declares FenvaViaApp as
        // the application class.
        val app = application as FenvaViaApp
        val prefs = app.preferencesManager

        setContent {
            val isDark by prefs.isDarkTheme.collectAsState()
            val language by prefs.appLanguage.collectAsState()
            
            // Build a configuration for the selected language and provide it to the UI
            val configuration = LocalConfiguration.current
            // Recomputed only when the language or the incoming configuration changes; switching
            // the language code yields a configuration for the new code while other values keep it
            // cached.
            val localizedConfig = remember(language, configuration) {
                LocaleHelper.getLocalizedConfiguration(configuration, language)
            }
            
            // Runs once per language value, after composition, so string lookups through the
            // activity's own resources outside Compose see the same locale as the composables.
            LaunchedEffect(language) {
                Locale.setDefault(LocaleHelper.getLocale(language))
                @Suppress("DEPRECATION")
                resources.updateConfiguration(localizedConfig, resources.displayMetrics)
            }

            // Recreate the content when the language changes
            key(language) {
                // Composables that read LocalConfiguration get the selected language; the
                // key(language) wrapper discards all remembered state below it whenever the
                // language changes.
                CompositionLocalProvider(LocalConfiguration provides localizedConfig) {
                    FenvaViaTheme(darkTheme = isDark) {
                        Surface(
                            modifier = Modifier.fillMaxSize()
                        ) {
                            AppNavigation()
                        }
                    }
                }
            }
        }
    }
}
