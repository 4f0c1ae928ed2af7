/*
 * Navigation route names, kept as string constants shared by the screens.
 */
package org.vellafen.app.ui

object Routes {
    const val MAIN = "main"
    const val MANAGE = "manage"
    const val EDIT_CONN = "editConnection"
    const val EDIT_CMD = "editCommand"
    const val TRUST = "trust"
    const val SWITCH_CONN = "switchConnection"
    const val LOAD_CMD = "loadCommand"
    /**
     * Appends the id as a path segment, e.g. editConn("a1") gives "editConnection/a1".
     */
    fun editConn(id: String) = "$EDIT_CONN/$id"
    fun editCmd(id: String) = "$EDIT_CMD/$id"
}
