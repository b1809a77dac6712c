/*
 * Builds the body of a settings card without drawing it: the function returns a ColumnScope lambda
 * that captures five caller-owned MutableState<String> key holders and the SettingsViewModel, so
 * the caller decides where and when it is composed. Each text field reads its state for display
 * and writes every edit straight back, so typed text survives recomposition only as long as the
 * caller keeps those states alive. Nothing reaches the view model while the user types. Only the
 * save button pushes all five current values, in one fixed order. The header, hint and labels are
 * fixed strings that take no input from state.
 */
package com.fenvavia.ai.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenvavia.ai.core.theme.cyanDiagnostic
import com.fenvavia.ai.core.theme.orangePrimary

/**
 * Card content with the API keys of the auto parts shops; the button hands all entered keys to the view model.
 */
internal fun SettingsApiKeysContent(
    armtekKeyInput: MutableState<String>,
    autoeuroKeyInput: MutableState<String>,
    trinityKeyInput: MutableState<String>,
    zzapKeyInput: MutableState<String>,
    autodocKeyInput: MutableState<String>,
    viewModel: SettingsViewModel,
): (@Composable ColumnScope.() -> Unit) = {
    Column(modifier = Modifier.padding(16.dp)) {
        // Header row with an icon badge on the left and a two-line title block beside it, centred
        // on each other vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 36 dp box is clipped to a circle before its background is drawn, so the 15
            // percent tint of cyanDiagnostic fills only the circle; putting background before clip
            // would paint a square behind the icon.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(cyanDiagnostic.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null, so accessibility services skip the icon and rely on
                // the title texts beside it.
                Icon(
                    Icons.Default.ShoppingCart,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = cyanDiagnostic,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Title and subtitle stack in their own Column so both sit to the right of the badge,
            // with the 10 dp spacer as the gap between them.
            Column {
                Text(
                    "\ud83d\uded2 \u041c\u0430\u0433\u0430\u0437\u0438\u043d\u044b \u0430\u0432\u0442\u043e\u0437\u0430\u043f\u0447\u0430\u0441\u0442\u0435\u0439 (API & \u041a\u0430\u0442\u0430\u043b\u043e\u0433\u0438)",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "\u0410\u0440\u043c\u0442\u0435\u043a, \u0410\u0432\u0442\u043e-\u0415\u0432\u0440\u043e, Trinity, ZZap, \u0410\u0432\u0442\u043e\u0434\u043e\u043a, Exist",
                    color = cyanDiagnostic,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Hint text in onSurfaceVariant, set apart from the field labels below only by colour and
        // the bodySmall style.
        Text(
            "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0432\u0430\u0448\u0438 \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0435 \u043a\u043b\u044e\u0447\u0438/\u0442\u043e\u043a\u0435\u043d\u044b \u0434\u043b\u044f \u043f\u0440\u044f\u043c\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043e\u043f\u0442\u043e\u0432\u044b\u043c \u0431\u0430\u0437\u0430\u043c \u0446\u0435\u043d \u0438 \u0441\u043a\u043b\u0430\u0434\u043e\u0432.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))

        // Each key group repeats one pattern: a SemiBold label, a 4 dp gap, a full-width
        // single-line field bound to one state, then a 10 dp gap; the first four labels alternate
        // between orangePrimary and cyanDiagnostic.
        Text(
            "\ud83d\udce6 \u0410\u0440\u043c\u0442\u0435\u043a / Armtek (API \u043a\u043b\u044e\u0447 / \u043b\u043e\u0433\u0438\u043d WebServices):",
            color = orangePrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // value and onValueChange form the usual hoisted pair. The field shows
        // armtekKeyInput.value and each edit replaces it whole, so the state is the only copy of
        // the text. singleLine keeps a long key on one line, scrolling sideways instead of
        // wrapping. The focused border repeats the colour of the label above.
        OutlinedTextField(
            value = armtekKeyInput.value,
            onValueChange = { armtekKeyInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Armtek API key") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.background,
                unfocusedContainerColor = MaterialTheme.colorScheme.background,
                focusedBorderColor = orangePrimary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
        Spacer(Modifier.height(10.dp))

        Text(
            "\ud83c\uddea\ud83c\uddfa \u0410\u0432\u0442\u043e-\u0415\u0432\u0440\u043e / AutoEuro (API \u043a\u043b\u044e\u0447 / \u0442\u043e\u043a\u0435\u043d):",
            color = cyanDiagnostic,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Same binding as the first field, against autoeuroKeyInput, with a cyanDiagnostic focused
        // border to match its label.
        OutlinedTextField(
            value = autoeuroKeyInput.value,
            onValueChange = { autoeuroKeyInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("AutoEuro API key") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.background,
                unfocusedContainerColor = MaterialTheme.colorScheme.background,
                focusedBorderColor = cyanDiagnostic,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
        Spacer(Modifier.height(10.dp))

        Text(
            "\ud83c\udfce\ufe0f Trinity Parts (API \u043a\u043b\u044e\u0447 / \u0442\u043e\u043a\u0435\u043d \u043a\u043b\u0438\u0435\u043d\u0442\u0430):",
            color = orangePrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Same binding against trinityKeyInput, back to orangePrimary for the focused border.
        OutlinedTextField(
            value = trinityKeyInput.value,
            onValueChange = { trinityKeyInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Trinity Parts API key") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.background,
                unfocusedContainerColor = MaterialTheme.colorScheme.background,
                focusedBorderColor = orangePrimary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
        Spacer(Modifier.height(10.dp))

        Text(
            "\u26a1 ZZap.ru (API \u043a\u043b\u044e\u0447):",
            color = cyanDiagnostic,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Same binding against zzapKeyInput, with a cyanDiagnostic focused border.
        OutlinedTextField(
            value = zzapKeyInput.value,
            onValueChange = { zzapKeyInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("ZZap API key") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.background,
                unfocusedContainerColor = MaterialTheme.colorScheme.background,
                focusedBorderColor = cyanDiagnostic,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
        Spacer(Modifier.height(10.dp))

        Text(
            "\ud83d\udd35 \u0410\u0432\u0442\u043e\u0434\u043e\u043a / Exist / Emex (\u041b\u043e\u0433\u0438\u043d/\u041a\u043b\u044e\u0447):",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Fifth field, bound to autodocKeyInput; its label uses onSurface, while its focused
        // border continues the alternation with orangePrimary.
        OutlinedTextField(
            value = autodocKeyInput.value,
            onValueChange = { autodocKeyInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Autodoc / Exist / Emex key") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.background,
                unfocusedContainerColor = MaterialTheme.colorScheme.background,
                focusedBorderColor = orangePrimary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            ),
        )
        // 12 dp gap before the button. The button's align(Alignment.End) resolves against the
        // inner Column and places it at the end edge, which is the right edge in left-to-right
        // layouts.
        Spacer(Modifier.height(12.dp))

        // On click the five update calls run one after another with the values exactly as they
        // stand at that moment, empty strings included. No trimming or empty check happens here,
        // so any such rule belongs to the view model. Because the calls are separate statements, a
        // throw in one stops the later keys from being passed.
        Button(
            onClick = {
                viewModel.updateArmtekApiKey(armtekKeyInput.value)
                viewModel.updateAutoeuroApiKey(autoeuroKeyInput.value)
                viewModel.updateTrinityApiKey(trinityKeyInput.value)
                viewModel.updateZzapApiKey(zzapKeyInput.value)
                viewModel.updateAutodocApiKey(autodocKeyInput.value)
            },
            modifier = Modifier.align(Alignment.End),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = cyanDiagnostic),
        ) {
            // Button label. The button sets no enabled flag, so it stays clickable even when every
            // field is empty.
            Text("Save keys")
        }
    }
}
