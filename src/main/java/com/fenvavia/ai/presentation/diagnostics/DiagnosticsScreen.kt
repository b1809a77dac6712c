package com.fenvavia.ai.presentation.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.fenvavia.ai.core.theme.cyanDiagnostic
import com.fenvavia.ai.core.theme.mechanicRed

@Composable
fun DiagnosticsScreen(viewModel: DiagnosticsViewModel, modifier: Modifier = Modifier) {
    val dtcCode by viewModel.dtcCode.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val result by viewModel.result.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Расшифровка ошибок OBD-II", style = MaterialTheme.typography.titleLarge, color = cyanDiagnostic)
        OutlinedTextField(
            value = dtcCode,
            onValueChange = { viewModel.onCodeChanged(it) },
            label = { Text("Код ошибки, например P0300") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("dtc_input")
        )
        Button(
            onClick = { viewModel.diagnose() },
            enabled = !isLoading,
            modifier = Modifier.testTag("dtc_run")
        ) { Text("Расшифровать") }
        if (isLoading) CircularProgressIndicator(Modifier.testTag("dtc_loading"))
        errorMessage?.let { Text(it, color = mechanicRed, modifier = Modifier.testTag("dtc_error")) }
        result?.let {
            Card(Modifier.fillMaxWidth()) {
                Text(it, modifier = Modifier.padding(12.dp).testTag("dtc_result"))
            }
        }
    }
}
