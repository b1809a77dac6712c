/*
 * Turns a language code into a Locale and applies it to a copied Configuration.
 * getLocalizedContext also replaces the JVM-wide default locale, while getLocalizedConfiguration
 * leaves it unchanged.
 */
package com.fenvavia.ai.core.util

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object LocaleHelper {

    fun getLocalizedContext(context: Context, languageCode: String): Context {
        val locale = getLocale(languageCode)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList(locale))
        return context.createConfigurationContext(config)
    }

    fun getLocalizedConfiguration(baseConfig: Configuration, languageCode: String): Configuration {
        val locale = getLocale(languageCode)
        val config = Configuration(baseConfig)
        config.setLocales(LocaleList(locale))
        return config
    }

    fun getLocale(languageCode: String): Locale {
        // Lower-casing lets "KK" match. Every other code, including "ru", "en" or empty, maps to
        // ru-RU.
        return when (languageCode.lowercase()) {
            "kk" -> Locale("kk", "KZ")
            "be" -> Locale("be", "BY")
            "hy" -> Locale("hy", "AM")
            "uz" -> Locale("uz", "UZ")
            "ky" -> Locale("ky", "KG")
            else -> Locale("ru", "RU")
        }
    }
}
