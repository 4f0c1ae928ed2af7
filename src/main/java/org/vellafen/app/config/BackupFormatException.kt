package org.vellafen.app.config

/**
 * Thrown by [BackupCodec.open] and [BackupCodec.decodePayload] when the
 * backup bytes cannot be decoded into a [BackupPayload]. The variants let UI
 * layers distinguish "tampered or malformed file" from "not a SSH Hand
 * backup" from "unknown format version or cipher".
 */
class BackupFormatException(val reason: Reason) : Exception(reason.name) {
    /**
     * The enum constant's name is also the exception message, so renaming a constant changes the
     * message text.
     */
    enum class Reason {
        /** Magic prefix is wrong — this isn't an SSH Hand backup. */
        NOT_A_BACKUP,

        /** File version byte or cipher id we don't understand. */
        UNSUPPORTED,

        /** GCM authentication failed or payload is malformed. */
        CORRUPT,
    }
}
