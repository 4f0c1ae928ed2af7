package org.vellafen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.vellafen.app.R

/**
 * The script editor of the main screen: the command text with its error under it, then Load,
 * Save as and Clear, then Run and Stop. Only one of Run and Stop is enabled, following [isRunning].
 */
@Composable
fun CommandEditorArea(
    commandText: String,
    error: String,
    onCommandChange: (String) -> Unit,
    onLoad: () -> Unit,
    onSaveAs: () -> Unit,
    onClearEditor: () -> Unit,
    onRun: () -> Unit,
    onStop: () -> Unit,
    isRunning: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        OutlinedTextField(
            value = commandText,
            onValueChange = onCommandChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.main_cmd_hint)) },
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            isError = error.isNotEmpty(),
            minLines = 2,
            maxLines = 5,
        )
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onLoad) { Text(stringResource(R.string.main_btn_load)) }
            TextButton(onClick = onSaveAs) { Text(stringResource(R.string.main_btn_save_as)) }
            TextButton(onClick = onClearEditor) { Text(stringResource(R.string.main_btn_clear)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRun, enabled = !isRunning, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.main_btn_run))
            }
            Button(onClick = onStop, enabled = isRunning, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.main_btn_stop))
            }
        }
    }
}
