/*
 * Closed set of connection-test outcomes: idle, in progress, success with message, latency and
 * model, or an error message.
 */
package com.fenvavia.ai.presentation.settings

sealed class TestConnectionState {
    data object Idle : TestConnectionState()
    data object Testing : TestConnectionState()
    data class Success(val message: String, val latencyMs: Long, val model: String) : TestConnectionState()
    data class Error(val errorMessage: String) : TestConnectionState()
}
