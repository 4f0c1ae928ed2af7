package org.vellafen.app.config

import kotlinx.serialization.Serializable

/**
 * One private-key file carried inside a [BackupPayload]: the path it had on the exporting device
 * and its bytes as base64. Empty defaults let partial JSON decode; the importer skips empty entries.
 */
@Serializable
data class KeyFileEntry(
    val path: String = "",
    val content: String = "",
)
