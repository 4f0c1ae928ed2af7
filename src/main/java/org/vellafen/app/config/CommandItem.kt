/*
 * Serializable record holding a command string with its id and name; every field is optional when
 * decoding.
 */
package org.vellafen.app.config

import kotlinx.serialization.Serializable

@Serializable
data class CommandItem(
    val id: String = "",
    val name: String = "",
    val command: String = "",
)
