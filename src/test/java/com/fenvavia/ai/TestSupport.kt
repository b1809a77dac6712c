package com.fenvavia.ai

import com.fenvavia.ai.data.local.AppDatabase

/** Shared by the tests: the stand-ins (stubs/) started once, and a fresh Room database per test. */
object TestSupport {
    fun startStandIns() = stubs.StandIns.startOnce()

    // AppDatabase keeps its instance across Robolectric tests; each test gets its own app and files.
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
