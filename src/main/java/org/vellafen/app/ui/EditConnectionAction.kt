package org.vellafen.app.ui

import org.vellafen.app.config.SshConnection

/** Opens the editor for [conn] by passing its id to [onEditConnection]. */
internal class EditConnectionAction(private val onEditConnection: (String) -> Unit, private val conn: SshConnection) : () -> Unit {
    /**
     * Only the id is passed on; the callback receives nothing else about conn.
     */
    override fun invoke() {
        onEditConnection(conn.id)
    }
}
