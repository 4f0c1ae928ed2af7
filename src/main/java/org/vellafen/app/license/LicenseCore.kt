package org.vellafen.app.license

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The licence rules. A machine code is the first 8 bytes of SHA-256 over the joined device values,
 * as 16 upper-case hex characters. A licence code is `<machine code>-<signature>`, where the
 * signature is the first 8 bytes of HMAC-SHA256 over the machine code, also as 16 hex characters.
 * Trial slots carry an HMAC-SHA256 checksum of their plain text and are XOR-masked with [storeKey].
 */
object LicenseCore {

    private val CODE_FORMAT = Regex("[0-9A-F]{16}-[0-9A-F]{16}")

    fun machineCodeFrom(raw: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8)).copyOf(8))

    /**
     * VALID for a genuine code issued for [machineCode], MISMATCH for a genuine code issued for
     * another machine code, INVALID for anything else.
     */
    fun verify(code: String, machineCode: String): VerifyResult {
        val normalized = code.trim().uppercase()
        if (!CODE_FORMAT.matches(normalized)) return VerifyResult.INVALID
        val (machine, signature) = normalized.split("-")
        val expected = hex(hmac(LICENSE_SECRET, machine).copyOf(8))
        if (!constantTimeEquals(expected, signature)) return VerifyResult.INVALID
        return if (machine.equals(machineCode, ignoreCase = true)) VerifyResult.VALID else VerifyResult.MISMATCH
    }

    /** Checksum stored beside a trial slot, so an edited slot is detected. */
    fun checksum(plain: String): String = hex(hmac(STORE_SECRET, plain))

    fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    /** XOR mask for stored slots. */
    val storeKey: ByteArray
        get() = MessageDigest.getInstance("SHA-256").digest(STORE_SECRET.toByteArray(Charsets.UTF_8))

    private fun hmac(secret: String, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            doFinal(text.toByteArray(Charsets.UTF_8))
        }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    /** Fixed app-wide secrets; changing one voids every code issued, or every stored slot. */
    private const val LICENSE_SECRET = "<LICENSE_SECRET>"
    private const val STORE_SECRET = "<STORE_SECRET>"
}
