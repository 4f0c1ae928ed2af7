package org.vellafen.app.ui

import androidx.compose.runtime.MutableState

import org.vellafen.app.config.SshConnection

/** Stages [conn] for deletion; the actual delete waits for confirmation. */
internal class DeleteConnectionAction(private val conn: SshConnection, private val pendingConnDelete: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Overwrites any id already staged, so only the latest request awaits confirmation.
        pendingConnDelete.value = conn.id
    }
}
