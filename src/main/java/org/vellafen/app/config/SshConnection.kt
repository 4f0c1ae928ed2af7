/*
 * Holds one serializable SSH connection entry; the credential getters derive values from stored
 * fields and fingerprints() filters the raw trust list.
 */
package org.vellafen.app.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every property has a default, so JSON missing a key decodes to port 22, AUTH_PASSWORD and empty
 * values.
 */
@Serializable
data class SshConnection(
    val id: String = "",
    val name: String = "",
    val host: String = "",
    val port: Int = 22,
    val user: String = "",
    val auth: Int = AUTH_PASSWORD,
    val savePassword: Boolean = false,
    val password: String = "",
    val privateKey: String = "",
    val savePassphrase: Boolean = false,
    val passphrase: String = "",
    val trusts: List<JsonElement> = emptyList(),
) {
    /**
     * Recomputed from password on every read; nothing is cached.
     */
    val plainPassword: String get() = LegacyObfuscation.deobfuscate(password)
    val plainPassphrase: String get() = LegacyObfuscation.deobfuscate(passphrase)

    // Only primitive trust entries are taken as fingerprints; other entries are skipped.
    fun fingerprints(): List<String> =
        trusts.mapNotNull { (it as? JsonPrimitive)?.content }
}
