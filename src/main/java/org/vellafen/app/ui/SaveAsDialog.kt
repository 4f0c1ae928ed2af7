/*
 * Shows a modal dialog with one text field for a name, and calls onSave with the trimmed name when
 * OK is pressed with non-blank input. The name and an error flag are kept in rememberSaveable
 * state, so both survive recomposition and configuration changes. Editing the field clears the
 * error. A blank name sets the error instead, so the field shows the name message and onSave is
 * not called. Cancel and a tap outside both call onDismiss.
 */
package org.vellafen.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import org.vellafen.app.R

/** Asks for the name under which the editor's text is saved; a blank name is refused. */
@Composable
fun SaveAsDialog(onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var failed by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = screenCard,
        title = { Text(stringResource(R.string.main_btn_save_as)) },
        text = {
            EditorField(
                label = stringResource(R.string.cmd_lbl_name),
                value = name,
                onValueChange = { name = it; failed = false },
                error = if (failed) stringResource(R.string.cmd_err_name) else "",
                imeAction = ImeAction.Done,
            )
        },
        confirmButton = {
            Button(onClick = { if (name.isBlank()) failed = true else onSave(name.trim()) }) {
                // Example: "  Listing " reaches onSave as "Listing", while "   " only sets failed.
                Text(stringResource(R.string.btn_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_cancel)) }
        },
    )
}
