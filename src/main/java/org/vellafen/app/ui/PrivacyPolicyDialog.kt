/*
 * Shows the privacy policy text in a Material 3 alert dialog with a localized title and one close
 * button. Tapping close and dismissing from outside both call the same onDismiss, so the caller
 * must stop composing the dialog in that callback to hide it.
 */
package org.vellafen.app.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.vellafen.app.R
import org.vellafen.app.privacyPolicyText

/** Opens the app's privacy policy ([privacyPolicyText]) in a dismissable dialog. */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    // Remembered so the scroll position survives recomposition while the dialog stays open; it
    // starts again at the top each time the dialog enters composition.
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_close)) } },
        title = { Text(stringResource(R.string.about_privacy)) },
        // Long policy text scrolls vertically inside the dialog.
        text = {
            Text(
                privacyPolicyText,
                modifier = Modifier.fillMaxWidth().verticalScroll(scroll),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        containerColor = screenCard
    )
}
