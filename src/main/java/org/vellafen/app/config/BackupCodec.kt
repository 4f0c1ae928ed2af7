package org.vellafen.app.config

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * Binary container for backup files. Layout (big-endian ints):
 *
 * ```
 * offset  length  field
 * 0       8       magic        ASCII "SHDBKUP1"
 * 8       1       version      format version (currently 1)
 * 9       1       cipher       cipher id (1 = AES-256-GCM)
 * 10      4       iterations   PBKDF2-HMAC-SHA256 iteration count (int)
 * 14      16      salt         random per file
 * 30      12      iv           GCM nonce, random per file
 * 42      N       ciphertext   AEAD output (ciphertext || 16-byte tag)
 * ```
 *
 * The 42-byte header is authenticated as additional data, so tampering with
 * the KDF parameters, salt, or nonce fails at decrypt time. Files with another
 * version or cipher id are rejected as
 * [BackupFormatException.Reason.UNSUPPORTED].
 *
 * The `@Serializable` [BackupPayload] JSON is what goes through AEAD
 * encryption, so field renames would silently break decoding of older
 * backups.
 */
object BackupCodec {
    /**
     * The magic must stay exactly 8 ASCII bytes, because open() compares only bytes 0 until 8
     * against it.
     */
    private const val MAGIC = "SHDBKUP1"
    private const val FORMAT_VERSION = 1
    private const val CIPHER_AES_GCM = 1
    // PBKDF2-HMAC-SHA256 work factor. `iterations` is stored in the header so
    // this can be raised for future files while older files stay readable.
    private const val ITERATIONS = 120_000
    /**
     * MIN_ITERATIONS and MAX_ITERATIONS bound the stored count in open(), and a header outside
     * them is CORRUPT. ITERATIONS must stay inside this range, or newly sealed files will not
     * open.
     */
    private const val MIN_ITERATIONS = 10_000
    private const val MAX_ITERATIONS = 10_000_000
    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    /**
     * A 128-bit tag makes the AEAD output exactly 16 bytes longer than the plaintext, which the
     * size check in open() relies on.
     */
    private const val TAG_BITS = 128
    private const val HEADER_LEN = 42 // 8 + 1 + 1 + 4 + 16 + 12

    /**
     * ignoreUnknownKeys lets this build read payloads carrying fields it doesn't know.
     * encodeDefaults writes every field even when it equals its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encodePayload(payload: BackupPayload): String =
        json.encodeToString(BackupPayload.serializer(), payload)

    /**
     * Decode a stored [BackupPayload]. Any malformed input surfaces as
     * [BackupFormatException.Reason.CORRUPT] rather than a raw
     * [SerializationException].
     */
    fun decodePayload(text: String): BackupPayload = try {
        json.decodeFromString(BackupPayload.serializer(), text)
    } catch (_: Throwable) {
        throw BackupFormatException(BackupFormatException.Reason.CORRUPT)
    }

    fun seal(payload: BackupPayload): ByteArray {
        val plain = encodePayload(payload).toByteArray(Charsets.UTF_8)
        // Salt and nonce are drawn fresh on every call, so each file gets its own derived key and
        // its own GCM nonce.
        val rng = SecureRandom()
        val salt = ByteArray(SALT_LEN).also(rng::nextBytes)
        val iv = ByteArray(IV_LEN).also(rng::nextBytes)

        val header = ByteBuffer.allocate(HEADER_LEN)
            .put(MAGIC.toByteArray(Charsets.US_ASCII))
            .put(FORMAT_VERSION.toByte())
            .put(CIPHER_AES_GCM.toByte())
            .putInt(ITERATIONS)
            .put(salt)
            .put(iv)
            .array()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            deriveKey(salt, ITERATIONS),
            GCMParameterSpec(TAG_BITS, iv),
        )
        // AAD must be supplied before doFinal. These header bytes must match, byte for byte, what
        // open() feeds back, or the tag check fails.
        cipher.updateAAD(header)
        val ciphertext = cipher.doFinal(plain)
        // doFinal's output already ends with the 16-byte tag, so the file is header || ciphertext
        // || tag.
        return header + ciphertext
    }

    fun open(bytes: ByteArray): BackupPayload {
        // The minimum is 58 bytes: the 42-byte header plus the tag that even an empty plaintext
        // produces.
        if (bytes.size < HEADER_LEN + 16) {
            throw BackupFormatException(BackupFormatException.Reason.NOT_A_BACKUP)
        }
        val magic = bytes.copyOfRange(0, 8).toString(Charsets.US_ASCII)
        if (magic != MAGIC) throw BackupFormatException(BackupFormatException.Reason.NOT_A_BACKUP)
        // Kotlin's Byte is signed, and the mask gives 0..255 so a high byte isn't compared as a
        // negative number.
        val version = bytes[8].toInt() and 0xFF
        val cipher = bytes[9].toInt() and 0xFF
        if (version != FORMAT_VERSION || cipher != CIPHER_AES_GCM) {
            throw BackupFormatException(BackupFormatException.Reason.UNSUPPORTED)
        }
        // ByteBuffer reads big-endian by default, matching putInt in seal(). A value with the high
        // bit set reads as negative and fails the range check.
        val iterations = ByteBuffer.wrap(bytes, 10, 4).int
        if (iterations !in MIN_ITERATIONS..MAX_ITERATIONS) {
            // Refuse absurd KDF work factors before spending any time deriving.
            throw BackupFormatException(BackupFormatException.Reason.CORRUPT)
        }
        // The salt is bytes 14 until 30, and the nonce is bytes 30 until 42.
        val salt = bytes.copyOfRange(14, 14 + SALT_LEN)
        val iv = bytes.copyOfRange(14 + SALT_LEN, 14 + SALT_LEN + IV_LEN)
        val header = bytes.copyOfRange(0, HEADER_LEN)
        val cipherText = bytes.copyOfRange(HEADER_LEN, bytes.size)

        val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
        // Key derivation or cipher init failures are reported as CORRUPT rather than propagated.
        try {
            decrypt.init(
                Cipher.DECRYPT_MODE,
                deriveKey(salt, iterations),
                GCMParameterSpec(TAG_BITS, iv),
            )
        } catch (_: Throwable) {
            throw BackupFormatException(BackupFormatException.Reason.CORRUPT)
        }
        decrypt.updateAAD(header)
        val plain = try {
            decrypt.doFinal(cipherText)
        } catch (_: AEADBadTagException) {
            // Wrong passphrase or tampered ciphertext — indistinguishable by design.
            throw BackupFormatException(BackupFormatException.Reason.CORRUPT)
        } catch (_: Throwable) {
            throw BackupFormatException(BackupFormatException.Reason.CORRUPT)
        }
        // Plaintext that authenticates but isn't a valid payload still ends as CORRUPT through
        // decodePayload.
        return decodePayload(plain.toString(Charsets.UTF_8))
    }

    /**
     * Derives a 256-bit key, which sizes it for AES-256. The same salt and iteration count always
     * yield the same key.
     */
    private fun deriveKey(salt: ByteArray, iterations: Int): SecretKeySpec {
        // The spec's copy of the passphrase is cleared once the key is derived.
        val spec = PBEKeySpec(PASSPHRASE.toCharArray(), salt, iterations, 256)
        try {
            val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
            return SecretKeySpec(encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Fixed app-wide passphrase. Every backup is sealed and opened with the
     * same key, so changing it makes older backups unreadable.
     */
    private const val PASSPHRASE = "<BACKUP_PASSPHRASE>"
}
