/*
 * Applies the language stored in preferences to the app-wide context and, at startup, builds one
 * database, one preferences manager and two repositories, which activities read through this
 * application instance. The repositories are created after database and preferencesManager because
 * they take that manager and the DAOs from that database. Reading any of the lateinit fields
 * before onCreate runs throws UninitializedPropertyAccessException.
 */
package com.fenvavia.ai

import android.app.Application
import android.content.Context
import com.fenvavia.ai.core.util.LocaleHelper
import com.fenvavia.ai.data.local.AppDatabase
import com.fenvavia.ai.data.local.PreferencesManager
import com.fenvavia.ai.data.repository.ChatRepository
import com.fenvavia.ai.data.repository.PartsRepository

class FenvaViaApp : Application() {

    lateinit var database: AppDatabase
        private set

    lateinit var preferencesManager: PreferencesManager
        private set

    lateinit var chatRepository: ChatRepository
        private set

    lateinit var partsRepository: PartsRepository
        private set

    override fun attachBaseContext(base: Context) {
        // Apply the saved locale before the base context is attached
        val prefs = base.getSharedPreferences("fenvavia_prefs", Context.MODE_PRIVATE)
        // Reads the same SharedPreferences file and key as MainActivity, so both contexts start in
        // one language; a missing or null value falls back to "ru".
        val lang = prefs.getString("app_language", "ru") ?: "ru"
        super.attachBaseContext(LocaleHelper.getLocalizedContext(base, lang))
    }

    override fun onCreate() {
        super.onCreate()
        database = AppDatabase.getInstance(this)
        preferencesManager = PreferencesManager(this)
        chatRepository = ChatRepository(
            context = this,
            chatDao = database.chatDao(),
            preferencesManager = preferencesManager
        )
        partsRepository = PartsRepository(
            context = this,
            savedPartDao = database.savedPartDao(),
            preferencesManager = preferencesManager
        )
    }
}
