/*
 * Draws the chat screen from ChatViewModel state and sends every user action back to it. Each
 * StateFlow is collected into Compose state, so any change recomposes the top bar, the message
 * list or empty-state suggestions, the loading bar, the error row, the attachment chip, the input
 * row and three dialogs. Only fromVoice and the list scroll state live in the composable itself.
 * Voice input goes through a runtime RECORD_AUDIO check, and sending passes the voice flag to the
 * view model and then clears it.
 */
package com.fenvavia.ai.presentation.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.fenvavia.ai.core.theme.mechanicRed
import com.fenvavia.ai.core.theme.orangePrimary
import com.fenvavia.ai.data.local.entity.ChatMessageEntity

/**
 * These chips appear only while the chat is empty; tapping one hands its text to
 * onSuggestionSelected.
 */
private val suggestions = listOf(
    "Стук в подвеске на кочках",
    "Горит Check Engine",
    "Машина плохо заводится на холодную",
    "Какое масло залить в двигатель?"
)

/**
 * TopAppBar is experimental in Material 3, so the opt-in is needed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val activeSessionId by viewModel.activeSessionId.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val inputText by viewModel.inputText.collectAsState()
    val selectedImageUri by viewModel.selectedImageUri.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val showClearDialog by viewModel.showClearDialog.collectAsState()
    val showSaveNotification by viewModel.showSaveNotification.collectAsState()
    val showUpgradePaywall by viewModel.showUpgradePaywall.collectAsState()
    val carProfile by viewModel.carProfile.collectAsState()
    val isPro by viewModel.isPro.collectAsState()
    val isProPlus by viewModel.isProPlus.collectAsState()
    // Collected from the voice manager's own flow, so the mic icon and placeholder follow the
    // recognizer. The flow turns false on a result, an error or the end of speech, not only on a
    // tap.
    val isListening by viewModel.getVoiceSpeechManager().isListening.collectAsState()
    // Текст пришёл с голоса: следующее сообщение уходит с пометкой isVoice
    var fromVoice by rememberSaveable { mutableStateOf(false) }

    val listState = rememberLazyListState()
    // Прокрутка к последнему сообщению при смене сессии и новых сообщениях
    LaunchedEffect(activeSessionId, messages.size) {
        // Runs again whenever the session or the message count changes. With 5 messages it jumps
        // to index 4, and an empty list is skipped because the index would be -1. An edited
        // message that leaves the count unchanged does not scroll.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    // A cancelled picker returns null, which leaves any earlier image in place.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setSelectedImage(uri)
    }
    // Listening starts only once permission is granted, and a refusal changes nothing. This path
    // always marks the next send as voice.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            fromVoice = true
            viewModel.toggleVoiceInput()
        }
    }

    // The first match wins: PRO+ over PRO over the trial. For example, isPro and isProPlus both
    // true shows "PRO+", and with neither and 3 trial days left it shows "Пробный период: 3 дн.".
    val status = when {
        isProPlus -> "PRO+"
        isPro -> "PRO"
        viewModel.isTrialActive() -> "Пробный период: ${viewModel.getTrialDaysLeft()} дн."
        else -> "Бесплатная версия"
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("AI-механик")
                        // A null or blank car profile shows the placeholder, so the subtitle never
                        // starts empty after the car emoji.
                        Text(
                            "🚗 ${carProfile.orEmpty().ifBlank { "Авто не указано" }} · $status",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.createNewChat() }) {
                        Icon(Icons.Default.Add, contentDescription = "Новый чат")
                    }
                    IconButton(onClick = { viewModel.saveCurrentChat() }) {
                        Icon(Icons.Default.Save, contentDescription = "Сохранить чат")
                    }
                    IconButton(onClick = { viewModel.showClearConfirm(true) }) {
                        // This only opens the confirmation; the clear itself happens from the
                        // dialog below.
                        Icon(Icons.Default.Delete, contentDescription = "Очистить чат")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner only warns; the input row below stays enabled.
            if (!viewModel.canUseServerAi()) {
                Text(
                    "Пробный период закончился: нужен PRO или свой API-ключ в настройках",
                    color = mechanicRed,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(8.dp)
                )
            }
            if (messages.isEmpty()) {
                // weight(1f) in both branches gives the content the free height, which keeps the
                // input row at the bottom.
                Column(Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Опишите проблему с авто или выберите пример:")
                    suggestions.forEach { s ->
                        AssistChip(onClick = { viewModel.onSuggestionSelected(s) }, label = { Text(s) })
                    }
                }
            } else {
                // Экземпляр вызывается через свой invoke: переданный как есть в itemContent, он
                // падает с AbstractMethodError (Compose-плагин не создаёт мост Function4.invoke)
                val itemLambda = ChatListItemLambda(messages)
                // items gets the message count, a key built from the id selector and a content
                // type built from the isUser selector, each given the same list.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth().testTag("chat_messages")
                ) {
                    items(
                        messages.size,
                        key = ChatListKeyLambda({ (it as ChatMessageEntity).id }, messages),
                        contentType = ChatListContentTypeLambda({ (it as ChatMessageEntity).isUser }, messages),
                        itemContent = { index -> itemLambda(this, index) }
                    )
                }
            }
            // While isLoading is true the bar is shown and the send button below is disabled.
            if (isLoading) {
                LinearProgressIndicator(Modifier.fillMaxWidth().testTag("chat_loading"), color = orangePrimary)
            }
            errorMessage?.let { error ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = mechanicRed, modifier = Modifier.weight(1f).testTag("chat_error"))
                    // Clearing the message removes the whole row, because the row is drawn only
                    // for a non-null error.
                    IconButton(onClick = { viewModel.clearErrorMessage() }) {
                        Icon(Icons.Default.Close, contentDescription = "Скрыть ошибку")
                    }
                }
            }
            if (selectedImageUri != null) {
                // Tapping the chip detaches the image; the chip is drawn only while an image is
                // selected.
                AssistChip(
                    onClick = { viewModel.clearSelectedImage() },
                    label = { Text("📷 Фото прикреплено") },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Убрать фото") },
                    modifier = Modifier.padding(horizontal = 8.dp).testTag("chat_image_chip")
                )
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Any image MIME type is offered, and the result comes back through imagePicker.
                IconButton(onClick = { imagePicker.launch("image/*") }) {
                    Icon(Icons.Default.Image, contentDescription = "Прикрепить фото")
                }
                // Permission is checked on every tap. If it is granted and not already listening,
                // fromVoice is set before toggling, and a tap while listening toggles without
                // touching the flag. If it is not granted, the request is launched, and the grant
                // callback above starts listening.
                IconButton(
                    onClick = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            if (!isListening) fromVoice = true
                            viewModel.toggleVoiceInput()
                        } else {
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier.testTag("chat_voice")
                ) {
                    // Icon, description and tint all switch on isListening, with red while
                    // recording.
                    Icon(
                        if (isListening) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = if (isListening) "Остановить запись" else "Голосовой ввод",
                        tint = if (isListening) mechanicRed else MaterialTheme.colorScheme.onSurface
                    )
                }
                // Typing does not reset fromVoice, so text edited after a voice start is still
                // sent as voice.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { viewModel.onTextChanged(it) },
                    placeholder = { Text(if (isListening) "Слушаю..." else "Опишите неисправность") },
                    modifier = Modifier.weight(1f).testTag("chat_input")
                )
                // The flag is read for this send and then cleared, so only one message carries it.
                // The button is disabled while isLoading is true, which blocks taps during that
                // time.
                IconButton(
                    onClick = {
                        viewModel.sendMessage(isVoice = fromVoice)
                        fromVoice = false
                    },
                    enabled = !isLoading,
                    modifier = Modifier.testTag("chat_send")
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold and appear whenever their flag is true. Dismissing or
    // pressing Отмена calls showClearConfirm(false), and Очистить calls clearCurrentChat.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.showClearConfirm(false) },
            title = { Text("Очистить чат?") },
            text = { Text("Все сообщения этого чата будут удалены.") },
            confirmButton = { TextButton(onClick = { viewModel.clearCurrentChat() }) { Text("Очистить") } },
            dismissButton = { TextButton(onClick = { viewModel.showClearConfirm(false) }) { Text("Отмена") } }
        )
    }
    // Both dismiss paths call the same method, so tapping outside and pressing OK behave the same
    // way.
    if (showSaveNotification) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissSaveNotification() },
            text = { Text("Чат сохранён в истории") },
            confirmButton = { TextButton(onClick = { viewModel.dismissSaveNotification() }) { Text("OK") } }
        )
    }
    // Informational only: the single button and a tap outside both just dismiss the paywall.
    if (showUpgradePaywall) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissPaywall() },
            title = { Text("Нужен PRO") },
            text = { Text("Пробный период закончился. Оформите PRO в настройках или укажите свой API-ключ.") },
            confirmButton = { TextButton(onClick = { viewModel.dismissPaywall() }) { Text("Понятно") } }
        )
    }
}
