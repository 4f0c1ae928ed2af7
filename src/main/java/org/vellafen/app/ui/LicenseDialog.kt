/*
 * Two Compose dialogs for licensing: one shows the machine string and accepts an activation code,
 * the other confirms a successful activation. LicenseDialog keeps the typed code, the current
 * error text, the copied flag and the purchase-failure flag in saveable state, so they survive
 * configuration changes. The Activate button calls onActivate synchronously through the local
 * activate function and turns the result into error text. On VALID the dialog only clears its
 * error, so closing it or showing LicenseActivatedDialog is up to the caller. Editing the code
 * clears any shown error, and forced mode routes back presses and the second button away from
 * onDismiss.
 */
package org.vellafen.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.vellafen.app.R
import org.vellafen.app.license.LicenseState
import org.vellafen.app.license.LicenseStatus
import org.vellafen.app.license.VerifyResult

/**
 * License dialog. Shows the machine fingerprint, takes an activation code
 * and offers a purchase link. In forced mode it cannot be dismissed and its
 * second button calls [onExit] instead of closing.
 */
@Composable
fun LicenseDialog(
    state: LicenseState,
    machine: String,
    /** Non-dismissible mode: the second button exits instead of closing. */
    forced: Boolean,
    onActivate: (String) -> VerifyResult,
    onDismiss: () -> Unit,
    onExit: () -> Unit,
) {
    // All strings are resolved here because stringResource is composable and cannot be called from
    // activate or from the click lambdas below, which run outside composition.
    val ctx = LocalContext.current
    val buyUrl = stringResource(R.string.about_buy_url)
    val msgExpired = stringResource(R.string.license_msg_expired, 30)
    val msgTampered = stringResource(R.string.license_msg_tampered)
    val errEmpty = stringResource(R.string.license_err_empty)
    val errInvalid = stringResource(R.string.license_err_invalid)
    val errMismatch = stringResource(R.string.license_err_mismatch)
    val copiedText = stringResource(R.string.license_copied)
    val errOpen = stringResource(R.string.about_err_open)
    // rememberSaveable keeps these values across rotation, so a half-typed code or a shown error
    // is not lost when the activity is recreated.
    var code by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    var copied by rememberSaveable { mutableStateOf(false) }
    var buyFailed by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // Verifies the entered code and shows the matching error, if any.
    fun activate() {
        // The blank check runs first, so a code of only spaces never reaches onActivate and shows
        // errEmpty instead. A non-blank code is passed as typed: it is uppercased but not trimmed.
        // The inner when has no else, so adding a new VerifyResult value will not compile until it
        // is mapped here.
        error = when {
            code.isBlank() -> errEmpty
            else -> when (onActivate(code)) {
                VerifyResult.VALID -> ""
                VerifyResult.MISMATCH -> errMismatch
                VerifyResult.INVALID -> errInvalid
            }
        }
    }

    // In forced mode onDismissRequest does nothing, so back presses and taps outside the dialog
    // cannot close it; only Activate or the exit button act.
    AlertDialog(
        onDismissRequest = { if (!forced) onDismiss() },
        containerColor = screenCard,
        title = { Text(stringResource(R.string.license_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The banner appears only for blocked states. TAMPERED gets its own message, and
                // every other blocked status falls back to the expired message.
                if (state.isBlocked) {
                    Text(
                        when (state.status) {
                            LicenseStatus.TAMPERED -> msgTampered
                            else -> msgExpired
                        },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Text(
                    stringResource(R.string.license_lbl_machine),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // SelectionContainer lets the user select the machine string by hand, in
                    // addition to the copy button below.
                    SelectionContainer {
                        Text(
                            machine,
                            style = MaterialTheme.typography.bodyMedium,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Once copied becomes true, nothing in this dialog sets it back, so the
                    // confirmation text replaces the hint for as long as the dialog's saved state
                    // lives.
                    Text(
                        if (copied) copiedText
                        else stringResource(R.string.license_hint_machine),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = {
                        runCatching {
                            // runCatching catches any exception thrown while copying, and copied
                            // is set only when the block finishes without throwing.
                            ctx.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(
                                    ClipData.newPlainText("VellaFen", machine),
                                )
                        }.onSuccess { copied = true }
                    }) { Text(stringResource(R.string.license_btn_copy)) }
                }

                // Input is uppercased on every change, so typing "ab-12" stores "AB-12". Any edit
                // also clears a shown error, so a message about an earlier code does not stay next
                // to the new one.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = it.uppercase()
                        if (error.isNotEmpty()) error = ""
                    },
                    label = { Text(stringResource(R.string.license_lbl_code)) },
                    placeholder = { Text(stringResource(R.string.license_hint_code)) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium
                        .copy(fontFamily = FontFamily.Monospace),
                    isError = error.isNotEmpty(),
                    singleLine = true,
                )
                // The error text is shown only while it is non-empty, which matches the isError
                // flag on the field above.
                if (error.isNotEmpty()) {
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Purchase link; shows an error when no app can open it.
                Text(
                    stringResource(R.string.license_btn_buy),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .clickable {
                            // The flag is reset before each attempt, so a later successful open
                            // hides the message left by an earlier failure.
                            buyFailed = false
                            runCatching {
                                // startActivity throws when no installed app handles ACTION_VIEW
                                // for the URL. runCatching turns that into the buyFailed message
                                // instead of a crash.
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl)),
                                )
                            }.onFailure { buyFailed = true }
                        },
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (buyFailed) {
                    Text(
                        errOpen,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = { activate() }) {
                Text(stringResource(R.string.license_btn_activate))
            }
        },
        dismissButton = {
            TextButton(onClick = { if (forced) onExit() else onDismiss() }) {
                // The label follows the same forced check as the click handler, so the button
                // reads Exit exactly when it calls onExit.
                Text(
                    stringResource(
                        if (forced) R.string.license_btn_exit else R.string.btn_close,
                    ),
                )
            }
        },
    )
}

/** Confirms a successful activation. OK or dismissing calls [onDismiss]. */
@Composable
fun LicenseActivatedDialog(onDismiss: () -> Unit) {
    // This dialog has no forced mode: back presses, taps outside the dialog and OK all call the
    // same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = screenCard,
        title = { Text(stringResource(R.string.license_title)) },
        text = { Text(stringResource(R.string.license_msg_ok)) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_ok)) }
        },
    )
}
