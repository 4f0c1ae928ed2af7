package org.vellafen.app.ui

import android.content.Context
import android.net.Uri

/** Reads the raw bytes behind [uri]. Returns `null` on any failure so the caller can show a
 *  read-error notice instead of crashing. */
internal suspend fun readBackupBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // A null stream from the resolver becomes an error, so that case also yields null.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("no input stream for $uri")
    }.getOrNull()
