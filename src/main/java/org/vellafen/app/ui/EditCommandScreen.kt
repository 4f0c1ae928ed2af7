/*
 * Shows a form for adding or editing one command, made of a name and a command body, using the
 * entry found in the repository's config. The typed text and the name of the field that failed
 * validation are kept in saveable state. Saving trims both fields, writes the item to the
 * repository and then calls onSaved. The form scrolls above a row of buttons.
 */
package org.vellafen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import org.vellafen.app.R
import org.vellafen.app.config.CommandItem
import org.vellafen.app.config.ConfigRepository

@Composable
fun EditCommandScreen(
    repo: ConfigRepository,
    commandId: String,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    // commandId == NEW_ITEM_ID → 新規追加。既存IDなら編集。
    val existing = repo.config.commands.find { it.id == commandId }
    // The fields start from the matching entry, or empty if no command has this id;
    // rememberSaveable keeps the user's edits across configuration changes.
    var name by rememberSaveable { mutableStateOf(existing?.name ?: "") }
    var body by rememberSaveable { mutableStateOf(existing?.command ?: "") }
    // Holds "name", "body" or "" (no error); only one field is flagged at a time.
    var failedField by rememberSaveable { mutableStateOf("") }
    fun save() {
        val ok = name.trim().isNotEmpty() && body.trim().isNotEmpty()
        // Name is checked first, so with name "  " and body "" only the name error shows;
        // whitespace-only text counts as empty.
        failedField = when {
            name.trim().isEmpty() -> "name"
            body.trim().isEmpty() -> "body"
            else -> ""
        }
        if (ok) {
            // A new item is passed with an empty id, and an edited item keeps its commandId.
            repo.upsertCommand(
                CommandItem(
                    id = if (commandId == NEW_ITEM_ID) "" else commandId,
                    name = name.trim(),
                    command = body.trim()
                )
            )
            // This is reached only after a successful upsert; failed validation stays on the
            // screen.
            onSaved()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize()
            .imePadding(),
        containerColor = ScreenBackground
    ) { padding ->
        // ボタンを下端に固定
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // weight(1f) gives this column the height left over after the buttons, so long content
            // scrolls here instead of pushing the buttons off screen.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                EditorTitle(R.string.screen_cmd_edit_title)
                EditorField(stringResource(R.string.cmd_lbl_name), name, onValueChange = {
                    if (failedField == "name") failedField = ""
                    name = it
                }, error = if (failedField == "name") stringResource(R.string.cmd_err_name) else "")
                EditorField(stringResource(R.string.cmd_lbl_body), body, onValueChange = {
                    if (failedField == "body") failedField = ""
                    body = it
                }, imeAction = ImeAction.Default, minLines = 3, error = if (failedField == "body") stringResource(R.string.cmd_err_body) else "")
                Text(stringResource(R.string.cmd_lbl_example), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            EditorButtons(onPrimary = { save() }, onBack = onBack)
        }
    }
}
