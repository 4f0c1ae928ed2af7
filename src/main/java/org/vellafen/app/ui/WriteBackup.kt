package org.vellafen.app.ui

import android.content.Context
import android.net.Uri

import org.vellafen.app.config.BackupCodec
import org.vellafen.app.config.ConfigRepository

/**
 * Seals the current config and writes it to [uri] through the ContentResolver. Returns `true`
 * only if the whole write succeeds; any failure yields `false` instead of a crash.
 *
 * `openOutputStream(uri, "wt")` truncates the target before writing, so a smaller backup written
 * over a larger existing file leaves no stale tail behind.
 */
internal suspend fun writeBackup(
    repository: ConfigRepository,
    context: Context,
    uri: Uri,
): Boolean = runCatching {
    // Sealing runs before any stream is opened, so a sealing failure leaves the target untouched.
    val sealed = BackupCodec.seal(repository.exportPayload())
    // Prefer the truncating "wt"; fall back to the default mode if that fails or yields no stream.
    val outputStream = runCatching { context.contentResolver.openOutputStream(uri, "wt") }
        .getOrNull()
        ?: context.contentResolver.openOutputStream(uri)
        ?: error("no output stream for $uri")
    // The stream is closed even if the write throws; that exception then becomes a false result.
    outputStream.use { it.write(sealed) }
}.isSuccess
