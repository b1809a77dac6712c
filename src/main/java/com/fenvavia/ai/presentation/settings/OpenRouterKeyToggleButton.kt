/*
 * Renders an eye icon button that flips a Boolean held in a caller-owned MutableState, so
 * composables reading that state recompose.
 */
package com.fenvavia.ai.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Trailing icon button that shows or hides the OpenRouter key field.
@Composable
internal fun OpenRouterKeyToggleButton(
    isOpenRouterKeyVisible: MutableState<Boolean>
) {
    // Writing value triggers recomposition of every reader, including this icon.
    IconButton(onClick = { isOpenRouterKeyVisible.value = !isOpenRouterKeyVisible.value }) {
        // The icon shows the tap's effect: VisibilityOff while visible, Visibility while hidden.
        Icon(
            imageVector = if (isOpenRouterKeyVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null
        )
    }
}
