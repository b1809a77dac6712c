/*
 * Declares the closed set of top-level destinations, each pairing a route string with a title
 * string resource and an icon. Because the class is sealed, a when over NavRoute must cover all
 * five objects.
 */
package com.fenvavia.ai.presentation.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.fenvavia.ai.R

sealed class NavRoute(
    val route: String,
    @StringRes val titleRes: Int,
    val icon: ImageVector
) {
    data object Chat : NavRoute("chat", R.string.nav_chat, Icons.Default.Chat)
    data object History : NavRoute("history", R.string.nav_history, Icons.Default.History)
    data object Diagnostics : NavRoute("diagnostics", R.string.nav_diagnostics, Icons.Default.Build)
    data object Parts : NavRoute("parts", R.string.nav_parts, Icons.Default.Search)
    data object Settings : NavRoute("settings", R.string.nav_settings, Icons.Default.Settings)
}
