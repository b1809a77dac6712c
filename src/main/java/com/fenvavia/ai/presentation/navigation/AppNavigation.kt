package com.fenvavia.ai.presentation.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenvavia.ai.presentation.chat.ChatScreen
import com.fenvavia.ai.presentation.chat.ChatViewModel
import com.fenvavia.ai.presentation.diagnostics.DiagnosticsScreen
import com.fenvavia.ai.presentation.history.HistoryScreen
import com.fenvavia.ai.presentation.parts.PartsScreen
import com.fenvavia.ai.presentation.settings.SettingsScreen
import com.fenvavia.ai.presentation.settings.SettingsViewModel

private val bottomRoutes = listOf(
    NavRoute.Chat, NavRoute.History, NavRoute.Diagnostics, NavRoute.Parts, NavRoute.Settings
)

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Один ChatViewModel на Чат и Историю: история открывает сессию в чате
    val chatViewModel: ChatViewModel = viewModel()
    // Made at start, so that its init restores the cloud backup when auto-sync is on
    val settingsViewModel: SettingsViewModel = viewModel()

    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomRoutes.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.route,
                        onClick = { navController.goTo(item.route) },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(stringResource(item.titleRes)) }
                    )
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = NavRoute.Chat.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            composable(NavRoute.Chat.route) {
                // Back in Chat: a session deleted in History is replaced (not while the init-time load runs)
                LaunchedEffect(Unit) { if (chatViewModel.activeSessionId.value > 0) chatViewModel.loadOrCreateActiveSession() }
                ChatScreen(chatViewModel)
            }
            composable(NavRoute.History.route) {
                HistoryScreen(viewModel(), onOpenSession = { id ->
                    chatViewModel.loadOrCreateActiveSession(id)
                    navController.goTo(NavRoute.Chat.route)
                })
            }
            composable(NavRoute.Diagnostics.route) { DiagnosticsScreen(viewModel()) }
            composable(NavRoute.Parts.route) { PartsScreen(viewModel()) }
            composable(NavRoute.Settings.route) { SettingsScreen(settingsViewModel) }
        }
    }
}

private fun NavHostController.goTo(route: String) {
    navigate(route) {
        popUpTo(NavRoute.Chat.route)
        launchSingleTop = true
    }
}
