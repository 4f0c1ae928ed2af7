package org.vellafen.app.config

import java.util.Base64

/**
 * Keeps saved passwords and passphrases out of plain sight in `vellafen.json`: the UTF-8 bytes are
 * XOR-masked with a fixed app-wide key and stored as base64. This hides a secret from a casual
 * reader of the file; it is not encryption. An empty string stays empty both ways.
 */
object LegacyObfuscation {

    fun obfuscate(plain: String): String {
        if (plain.isEmpty()) return ""
        return Base64.getEncoder().encodeToString(mask(plain.toByteArray(Charsets.UTF_8)))
    }

    /** A value that is not valid base64 is returned as it is. */
    fun deobfuscate(stored: String): String {
        if (stored.isEmpty()) return ""
        val raw = runCatching { Base64.getDecoder().decode(stored) }.getOrElse { return stored }
        return mask(raw).toString(Charsets.UTF_8)
    }

    // XOR is its own inverse, so one function masks and unmasks.
    private fun mask(bytes: ByteArray): ByteArray {
        val key = KEY.toByteArray(Charsets.UTF_8)
        return ByteArray(bytes.size) { i -> (bytes[i].toInt() xor key[i % key.size].toInt()).toByte() }
    }

    /** Fixed app-wide mask; changing it makes secrets saved earlier unreadable. */
    private const val KEY = "<OBFUSCATION_KEY>"
}
