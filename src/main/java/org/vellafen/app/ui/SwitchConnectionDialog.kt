/*
 * Renders a scrollable dialog with one row per given SSH connection, and marks with a filled radio
 * button the row whose id equals activeId. The dialog keeps no state of its own and reports each
 * tap through a callback. The list and the selection change only when the caller passes new
 * connections or a new activeId.
 */
package org.vellafen.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.vellafen.app.R
import org.vellafen.app.config.SshConnection

/**
 * Lists the saved connections with the active one marked. Tapping one chooses it; each row also
 * has Edit and Delete, and Add opens the editor for a new connection.
 */
@Composable
fun SwitchConnectionDialog(
    connections: List<SshConnection>,
    activeId: String,
    onChoose: (SshConnection) -> Unit,
    onEdit: (String) -> Unit,
    onAdd: () -> Unit,
    onDelete: (SshConnection) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = screenCard,
        title = { Text(stringResource(R.string.screen_switch_conn_title)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Rows follow the order of connections. With an empty list, the dialog shows only
                // the title and its two buttons.
                for (conn in connections) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The radio button and the text column both call onChoose, so the whole
                        // left part of the row selects the connection. Tapping the row that is
                        // already active still calls onChoose.
                        RadioButton(selected = conn.id == activeId, onClick = { onChoose(conn) })
                        // weight(1f) gives the text the width left over after the radio button and
                        // the two buttons, which pushes Edit and Delete to the row's right edge.
                        Column(modifier = Modifier.weight(1f).clickable { onChoose(conn) }) {
                            Text(conn.name)
                            // Second line reads user@host:port; for example, user "root" on host
                            // "h" at port 22 shows "root@h:22".
                            Text(
                                "${conn.user}@${conn.host}:${conn.port}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Edit passes only the id, while Delete and onChoose pass the whole
                        // connection. Delete calls onDelete at once, with no confirmation step in
                        // this dialog.
                        TextButton(onClick = { onEdit(conn.id) }) { Text(stringResource(R.string.btn_edit)) }
                        TextButton(onClick = { onDelete(conn) }) { Text(stringResource(R.string.btn_del)) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onAdd) { Text(stringResource(R.string.manage_conn_new)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_close)) }
        },
    )
}
