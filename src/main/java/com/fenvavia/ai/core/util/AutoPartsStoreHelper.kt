/*
 * Holds a fixed catalogue of CIS countries and parts-store search endpoints, picks the stores for
 * a country, and opens a store's search page for a part number in the browser. openStoreSearch
 * rejects blank input, then calls getStoreUrl, which cleans and URL-encodes the part number and
 * appends it to the store's searchUrlPattern. The two lists are read-only and shared by every
 * caller.
 */
package com.fenvavia.ai.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URLEncoder

/**
 * Entries within each country keep their declared order in getStoresForCountry, because filter
 * preserves list order.
 */
object AutoPartsStoreHelper {
    
    // Supported Regions
    val supportedCountries = listOf(
        CISCountry("RU", "Россия", "🇷🇺"),
        CISCountry("KZ", "Казахстан", "🇰🇿"),
        CISCountry("BY", "Беларусь", "🇧🇾"),
        CISCountry("AM", "Армения", "🇦🇲"),
        CISCountry("UZ", "Узбекистан", "🇺🇿"),
        CISCountry("KG", "Кыргызстан", "🇰🇬")
    )

    // Stores with their search endpoints; the part number is appended to searchUrlPattern.
    val availableStores = listOf(
        // --- RUSSIA ---
        AutoPartsStore("zzap_ru", "ZZap.ru", "⚡ ZZap (Агрегатор)", 0xFF00BCD4, "RU", "https://www.zzap.ru/public/search.aspx#rawdata="),
        AutoPartsStore("exist_ru", "Exist.ru", "🔴 Exist.ru", 0xFFE91E63, "RU", "https://exist.ru/Price/?pcode="),
        AutoPartsStore("autodoc_ru", "Автодок", "🔵 Autodoc", 0xFF2196F3, "RU", "https://www.autodoc.ru/price/"),
        AutoPartsStore("emex_ru", "Emex", "🟣 Emex", 0xFF9C27B0, "RU", "https://emex.ru/products/"),
        AutoPartsStore("autopiter_ru", "Автопитер", "🚚 Автопитер", 0xFF43A047, "RU", "https://autopiter.ru/goods/"),
        AutoPartsStore("drom_ru", "Дром База", "🚙 Дром База", 0xFF4CAF50, "RU", "https://baza.drom.ru/sell_spare_parts/+/"),
        AutoPartsStore("ozon_ru", "Ozon", "📦 Ozon Авто", 0xFF005BFF, "RU", "https://www.ozon.ru/category/avtotovary-8500/?text="),
        AutoPartsStore("trinity_ru", "Trinity Parts", "🏎️ Trinity Parts", 0xFFF57C00, "RU", "https://trinity-parts.ru/search?search="),
        AutoPartsStore("autoeuro_ru", "Авто-Евро", "🇪🇺 Авто-Евро", 0xFF1976D2, "RU", "https://autoeuro.ru/search/?q="),
        AutoPartsStore("armtek_ru", "Армтек", "🏢 Армтек (Опт/B2B)", 0xFFE65100, "RU", "https://armtek.ru/search?text="),
        
        // --- KAZAKHSTAN ---
        AutoPartsStore("kolesa_kz", "Kolesa.kz", "🇰🇿 Kolesa.kz", 0xFFFF9800, "KZ", "https://kolesa.kz/zapchasti/prodazha/?find-search="),
        AutoPartsStore("kaspi_kz", "Kaspi Авто", "🔴 Kaspi Магазин", 0xFFE53935, "KZ", "https://kaspi.kz/shop/search/?text="),
        AutoPartsStore("phaeton_kz", "Phaeton DC", "🏆 Phaeton DC", 0xFF00BCD4, "KZ", "https://phaeton.kz/search?q="),
        AutoPartsStore("shate_kz", "Шате-М KZ", "📦 Шате-М KZ", 0xFFE65100, "KZ", "https://shate-m.kz/search?text="),
        AutoPartsStore("armtek_kz", "Armtek.kz", "🚚 Armtek KZ", 0xFF1976D2, "KZ", "https://armtek.kz/search?text="),
        AutoPartsStore("autodoc_kz", "Autodoc KZ", "🔵 Autodoc.kz", 0xFF2196F3, "KZ", "https://www.autodoc.kz/price/"),
        
        // --- BELARUS ---
        AutoPartsStore("bamper_by", "Bamper.by", "🇧🇾 Bamper.by", 0xFF4CAF50, "BY", "https://bamper.by/zchbu/?search="),
        AutoPartsStore("shate_by", "Шате-М РБ", "👑 Шате-М Плюс", 0xFFE65100, "BY", "https://shate-m.by/search?text="),
        AutoPartsStore("armtek_by", "Armtek.by", "📦 Armtek РБ", 0xFF0D47A1, "BY", "https://armtek.by/search?text="),
        AutoPartsStore("mg_by", "MG.BY", "🔧 MG.BY (Мотехс)", 0xFF00BCD4, "BY", "https://mg.by/search?text="),
        AutoPartsStore("auto1_by", "Авто1", "🚗 Авто1 (Autospace)", 0xFFFF9800, "BY", "https://auto1.by/Search?text="),
        AutoPartsStore("exist_by", "Exist.by", "🔴 Exist.by", 0xFFE91E63, "BY", "https://exist.by/Price/?pcode="),
        
        // --- ARMENIA ---
        AutoPartsStore("list_am", "List.am", "🇦🇲 List.am", 0xFF00BCD4, "AM", "https://www.list.am/category/16?q="),
        AutoPartsStore("auto_am", "Auto.am", "🚗 Auto.am", 0xFFFF9800, "AM", "https://auto.am/parts?q="),
        AutoPartsStore("exist_am", "Exist.am", "🔴 Exist.am", 0xFFE91E63, "AM", "https://exist.am/Price/?pcode="),

        // --- UZBEKISTAN ---
        AutoPartsStore("avtoelon_uz", "Avtoelon.uz", "🇺🇿 Avtoelon.uz", 0xFF00BCD4, "UZ", "https://avtoelon.uz/avto/zapchasti/?q="),
        AutoPartsStore("autoparts_uz", "Autoparts.uz", "📦 Autoparts.uz", 0xFFE65100, "UZ", "https://autoparts.uz/search?q="),
        AutoPartsStore("olx_uz", "OLX Авто", "🛍️ OLX.uz", 0xFF4CAF50, "UZ", "https://www.olx.uz/d/transport/avtozapchasti-i-aksessuary/?q="),

        // --- KYRGYZSTAN ---
        AutoPartsStore("lalafo_kg", "Lalafo.kg", "🇰🇬 Lalafo.kg", 0xFF4CAF50, "KG", "https://lalafo.kg/kyrgyzstan/avtozapchasti-i-aksessuary?q="),
        AutoPartsStore("kudaibergen_kg", "Кудайберген", "🏪 Кудайберген", 0xFFFF9800, "KG", "https://lalafo.kg/kyrgyzstan/avtozapchasti-i-aksessuary?q="),
        AutoPartsStore("autodoc_kg", "Autodoc.kg", "🔵 Autodoc.kg", 0xFF2196F3, "KG", "https://autodoc.kg/price/")
    )

    /**
     * Compares country codes ignoring case, so "kz" returns the six KZ stores, while an unknown or
     * empty code such as "GE" returns the ten RU stores.
     */
    fun getStoresForCountry(countryCode: String): List<AutoPartsStore> {
        // Stores of the given country; falls back to the Russian stores if there are none.
        val localStores = availableStores.filter { it.countryCode.equals(countryCode, ignoreCase = true) }
        // The fallback compares against the exact upper-case "RU" used in the catalogue, so it
        // finds the Russian entries.
        return if (localStores.isNotEmpty()) localStores else availableStores.filter { it.countryCode == "RU" }
    }

    fun getStoreUrl(store: AutoPartsStore, partNumber: String): String {
        // Keep only Latin and Cyrillic letters and digits of the part number
        val sanitized = partNumber.replace(Regex("[^a-zA-Z0-9А-Яа-я]"), "").trim()
        // If encoding throws, the sanitized text is appended without encoding.
        val encoded = try {
            // When filtering removes every character, the trimmed original is encoded instead. For
            // example, "--/" becomes "--%2F", so the URL never ends with an empty query.
            URLEncoder.encode(if (sanitized.isBlank()) partNumber.trim() else sanitized, "UTF-8")
        } catch (_: Exception) {
            sanitized
        }
        return store.searchUrlPattern + encoded
    }

    /**
     * Callers should pass the raw user input. This method checks for blank input and then builds
     * the URL itself.
     */
    fun openStoreSearch(context: Context, store: AutoPartsStore, partNumber: String) {
        // Returns before the URL is built, so a blank part number never opens a search. Instead, a
        // short Russian prompt asks the user to enter the part number.
        if (partNumber.isBlank()) {
            Toast.makeText(context, "Введите номер или артикул детали", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val url = getStoreUrl(store, partNumber)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an
            // Activity, for example an application context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // Throws ActivityNotFoundException when no app can handle the URL. The catch below
            // turns that into a toast instead of a crash.
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure from building the URL or starting the activity ends here. The toast
            // shows the exception's localized message.
            Toast.makeText(context, "Не удалось открыть браузер: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }
}
