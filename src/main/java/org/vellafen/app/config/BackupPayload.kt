/*
 * Serializable backup snapshot that bundles an AppConfig with key file entries; fields have
 * defaults, so missing ones still deserialize.
 */
package org.vellafen.app.config

import kotlinx.serialization.Serializable

@Serializable
data class BackupPayload(
    val payloadVersion: Int = 1,
    val savedAt: Long = 0L,
    val config: AppConfig = AppConfig(),
    val keyFiles: List<KeyFileEntry> = emptyList(),
)
