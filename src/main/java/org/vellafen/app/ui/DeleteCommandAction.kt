package org.vellafen.app.ui

import androidx.compose.runtime.MutableState

import org.vellafen.app.config.CommandItem

/** Stages [cmd] for deletion; the actual delete waits for confirmation. */
internal class DeleteCommandAction(private val cmd: CommandItem, private val pendingCmdDelete: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Overwrites any id already staged, so only the latest request awaits confirmation.
        pendingCmdDelete.value = cmd.id
    }
}
