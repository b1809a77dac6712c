/*
 * Renders the licence card of the settings screen from state objects that the caller passes in,
 * and sends button presses to the view model or to external purchase pages. Each State read during
 * composition subscribes the card, so a change in tier, loading flag, expiry, email or status
 * message recomposes it. The two MutableState fields hold the typed email and activation code and
 * are written back on every keystroke. A header shows the tier badge, status and subtitle. Below
 * it, users without PRO or PRO+ get the activation form and purchase buttons, while paid users get
 * license-check and logout buttons. An optional status line closes the card.
 */
package com.fenvavia.ai.presentation.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenvavia.ai.R
import com.fenvavia.ai.core.theme.cyanDiagnostic
import com.fenvavia.ai.core.theme.mechanicRed
import com.fenvavia.ai.core.theme.orangePrimary

/**
 * Holds only references: every value it shows comes from the constructor. The caller owns the
 * state objects, and context is used only to start the purchase-page activities.
 */
internal class SettingsCardContent(
    private val viewModel: SettingsViewModel,
    private val emailInput: MutableState<String>,
    private val codeInput: MutableState<String>,
    private val isPro: State<Boolean>,
    private val isProPlus: State<Boolean>,
    private val isProLoading: State<Boolean>,
    private val proExpiresAt: State<Long>,
    private val proActionStatus: State<String?>,
    private val userEmail: State<String>,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        // Both tier flags are read once into locals, so every branch below sees the same pair of
        // values within one composition.
        val isProState = isPro.value
        val isProPlusState = isProPlus.value

        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge is orange with the premium icon when either paid tier is active,
                    // and a cyan star otherwise.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(
                                if (isProState || isProPlusState) orangePrimary.copy(alpha = 0.2f)
                                else cyanDiagnostic.copy(alpha = 0.15f)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isProState || isProPlusState) Icons.Filled.WorkspacePremium else Icons.Filled.Stars,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = if (isProState || isProPlusState) orangePrimary else cyanDiagnostic
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // The trial flag drives both the status text and its colour, so it is read
                        // once here.
                        val trialActive = viewModel.isTrialActive
                        // The first match wins: PRO+ over PRO, PRO over trial, and a non-blank
                        // email over plain free mode. For example, isPro and isProPlus both true
                        // yields the PRO+ text, and a blank email with no tier or trial yields the
                        // free-mode text.
                        val statusText = when {
                            isProPlusState -> stringResource(R.string.settings_pro_plus_active)
                            isProState -> stringResource(R.string.settings_pro_active)
                            trialActive -> stringResource(R.string.settings_trial_active) + " (${viewModel.trialDaysLeft} дн.)"
                            userEmail.value.isNotBlank() -> "👤 Free-аккаунт"
                            else -> stringResource(R.string.settings_free_mode)
                        }
                        // Orange marks paid or trial users, cyan marks a signed-in free account,
                        // and all others get the default onSurface colour.
                        Text(
                            text = statusText,
                            color = if (isProState || isProPlusState || trialActive) orangePrimary
                                else if (userEmail.value.isNotBlank()) cyanDiagnostic else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        val subtitle = when {
                            // The PRO+ line needs a positive expiry timestamp. A PRO+ user whose
                            // expiry is 0 falls through to the later branches, reaching the
                            // lifetime text only if isPro is also true.
                            isProPlusState && proExpiresAt.value > 0L -> {
                                // The divisor is 86,400,000 ms per day, and integer division drops
                                // the remainder. For example, 2.5 days remaining shows 2. A past
                                // expiry gives a negative result, which coerceAtLeast turns into
                                // 0.
                                val daysLeft = ((proExpiresAt.value - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)).coerceAtLeast(0L)
                                "PRO+ ($daysLeft дн.) • ${userEmail.value}"
                            }
                            // The email is appended after a space, so a blank email leaves only a
                            // trailing space after the description.
                            isProState -> stringResource(R.string.settings_lifetime_desc) + " ${userEmail.value}"
                            trialActive -> stringResource(R.string.settings_trial_desc)
                            userEmail.value.isNotBlank() -> "Аккаунт: ${userEmail.value} • База кодов, запчасти и свой API-ключ"
                            else -> stringResource(R.string.settings_free_desc)
                        }
                        Text(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // The activation form and purchase buttons appear only when neither paid tier is
            // active.
            if (!isProState && !isProPlusState) {
                Text(
                    text = stringResource(R.string.settings_pro_help_text),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // Each keystroke writes straight into the caller's MutableState, which recomposes
                // this field and re-evaluates the enabled rules of both buttons below.
                OutlinedTextField(
                    value = emailInput.value,
                    onValueChange = { emailInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { EmailFieldLabel() },
                    placeholder = { EmailFieldPlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = codeInput.value,
                    onValueChange = { codeInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { CodeFieldLabel() },
                    placeholder = { CodeFieldPlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This button submits the email, the code and a device id for activation.
                    Button(
                        onClick = {
                            // Device id: hardware serial when known, else the model name
                            var serial: String? = Build.SERIAL
                            if (serial == "unknown") serial = null
                            val deviceId = "android_" + (serial ?: Build.MODEL)
                            viewModel.verifyActivationCode(emailInput.value, codeInput.value, deviceId)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isProLoading.value && emailInput.value.isNotBlank() && codeInput.value.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = orangePrimary)
                    ) {
                        // The loading State object itself is passed, not its value, so the label
                        // reads it on its own.
                        SettingsLoadingLabel(isProLoading)
                    }
                    // Requesting a login code needs only the email, so this button enables earlier
                    // than the activation button, but it is still blocked while loading.
                    Button(
                        onClick = { viewModel.sendLoginCode(emailInput.value) },
                        modifier = Modifier.weight(1f),
                        enabled = !isProLoading.value && emailInput.value.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.background)
                    ) {
                        SendCodeButtonContent()
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Opens the PRO+ purchase page with an ACTION_VIEW intent through the
                // constructor's context. Unlike the form buttons, it has no enabled condition.
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/buy?plan=pro_plus_6m"))
                        context.startActivity(intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = orangePrimary)
                ) {
                    BuyProPlusContent()
                }

                Spacer(Modifier.height(6.dp))

                // A second purchase button for the PRO plan, styled with a faint cyan background
                // to set it apart from the PRO+ button.
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/buy?plan=pro"))
                        context.startActivity(intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = cyanDiagnostic.copy(alpha = 0.15f))
                ) {
                    BuyProContent()
                }
            } else {
                // In the paid-tier branch, the form is replaced by actions on the existing
                // license.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The weight lets the license-check button take all width left over after the
                    // logout button.
                    Button(
                        onClick = { viewModel.checkCurrentLicense() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.background)
                    ) {
                        CheckLicenseContent()
                    }
                    // With no weight, the logout button is only as wide as its content.
                    Button(
                        onClick = { viewModel.logoutPro() },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = mechanicRed.copy(alpha = 0.2f))
                    ) {
                        LogoutContent()
                    }
                }
            }

            // The status is read once so that the null check and the prefix test use the same
            // string. When it is null, the spacer and text are omitted entirely.
            val actionStatus = proActionStatus.value
            if (actionStatus != null) {
                Spacer(Modifier.height(8.dp))
                // A message starting with ❌ is shown in red as an error; any other message is
                // shown in orange.
                Text(
                    text = actionStatus,
                    color = if (actionStatus.startsWith("❌")) mechanicRed else orangePrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
