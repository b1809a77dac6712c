package com.fenvavia.ai.presentation.parts

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.fenvavia.ai.core.theme.mechanicRed
import com.fenvavia.ai.core.util.AutoPartsStoreHelper

@Composable
fun PartsScreen(viewModel: PartsViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedPhotoUri by viewModel.selectedPhotoUri.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val searchResult by viewModel.searchResult.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val carProfile by viewModel.carProfile.collectAsState()
    val selectedCountry by viewModel.selectedCountry.collectAsState()
    val savedParts by viewModel.savedParts.collectAsState()
    var partName by rememberSaveable { mutableStateOf("") }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setSelectedPhoto(uri)
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Поиск запчастей", style = MaterialTheme.typography.titleLarge)
        Text("🚗 ${carProfile.ifBlank { "Авто не указано" }}", style = MaterialTheme.typography.bodySmall)

        OutlinedTextField(
            value = searchQuery,
            onValueChange = { viewModel.onQueryChanged(it) },
            label = { Text("Артикул или описание детали") },
            modifier = Modifier.fillMaxWidth().testTag("parts_query")
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = { viewModel.searchParts() },
                enabled = !isLoading,
                modifier = Modifier.testTag("parts_search")
            ) { Text("Найти") }
            OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("📷 Фото") }
            OutlinedButton(onClick = { viewModel.clearSearchResult() }) { Text("Очистить") }
        }
        if (selectedPhotoUri != null) {
            AssistChip(
                onClick = { viewModel.clearPhoto() },
                label = { Text("📷 Фото прикреплено") },
                trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Убрать фото") }
            )
        }
        if (isLoading) CircularProgressIndicator(Modifier.testTag("parts_loading"))

        errorMessage?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = mechanicRed, modifier = Modifier.weight(1f).testTag("parts_error"))
                IconButton(onClick = { viewModel.clearErrorMessage() }) {
                    Icon(Icons.Default.Close, contentDescription = "Скрыть ошибку")
                }
            }
        }

        searchResult?.let { result ->
            Card(Modifier.fillMaxWidth()) {
                Text(result, modifier = Modifier.padding(12.dp).testTag("parts_result"))
            }
            OutlinedTextField(
                value = partName,
                onValueChange = { partName = it },
                label = { Text("Название детали") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("parts_name")
            )
            Button(
                onClick = { viewModel.saveCurrentResultAsPart(searchQuery, partName.ifBlank { searchQuery }) },
                modifier = Modifier.testTag("parts_save")
            ) { Text("Сохранить деталь") }
        }

        // Страна и магазины для поиска по артикулу
        Text("Страна", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AutoPartsStoreHelper.supportedCountries.forEach { country ->
                FilterChip(
                    selected = selectedCountry.equals(country.code, ignoreCase = true),
                    onClick = { viewModel.setCountry(country.code) },
                    label = { Text("${country.flag} ${country.name}") }
                )
            }
        }
        Text("Искать в магазинах", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AutoPartsStoreHelper.getStoresForCountry(selectedCountry).forEach { store ->
                OutlinedButton(onClick = { AutoPartsStoreHelper.openStoreSearch(context, store, searchQuery) }) {
                    Text(store.logoText)
                }
            }
        }

        Text("Сохранённые запчасти", style = MaterialTheme.typography.titleMedium)
        if (savedParts.isEmpty()) Text("Пока ничего не сохранено")
        savedParts.forEach { part ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(part.name, style = MaterialTheme.typography.titleSmall)
                        Text(part.partNumber, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { viewModel.deleteSavedPart(part.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить запчасть")
                    }
                }
            }
        }
    }
}
