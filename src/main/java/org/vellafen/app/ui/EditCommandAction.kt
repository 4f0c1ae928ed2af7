package org.vellafen.app.ui

import org.vellafen.app.config.CommandItem

/** Opens the editor for [cmd] by passing its id to [onEditCommand]. */
internal class EditCommandAction(private val onEditCommand: (String) -> Unit, private val cmd: CommandItem) : () -> Unit {
    override fun invoke() {
        // Only the id is passed on; the callback receives nothing else about cmd.
        onEditCommand(cmd.id)
    }
}
