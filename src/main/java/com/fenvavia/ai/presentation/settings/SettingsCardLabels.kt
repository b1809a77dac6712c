package com.fenvavia.ai.presentation.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvavia.ai.core.theme.cyanDiagnostic
import com.fenvavia.ai.core.theme.mechanicRed

// Подписи полей и кнопок карточки PRO (SettingsCardContent).

@Composable
internal fun EmailFieldLabel() {
    Text("Email")
}

@Composable
internal fun EmailFieldPlaceholder() {
    Text("user@example.com")
}

@Composable
internal fun CodeFieldLabel() {
    Text("Код активации")
}

@Composable
internal fun CodeFieldPlaceholder() {
    Text("Код из письма")
}

// Пока идет запрос, вместо подписи кнопки активации крутится индикатор.
@Composable
internal fun SettingsLoadingLabel(isProLoading: State<Boolean>) {
    if (isProLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Активировать", color = Color.White)
    }
}

@Composable
internal fun SendCodeButtonContent() {
    Text("Получить код", color = MaterialTheme.colorScheme.onSurface)
}

@Composable
internal fun BuyProPlusContent() {
    Text("Купить PRO+", color = Color.White)
}

@Composable
internal fun BuyProContent() {
    Text("Купить PRO", color = cyanDiagnostic)
}

@Composable
internal fun CheckLicenseContent() {
    Text("Проверить лицензию", color = MaterialTheme.colorScheme.onSurface)
}

@Composable
internal fun LogoutContent() {
    Text("Выйти", color = mechanicRed)
}
