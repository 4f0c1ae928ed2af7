package org.vellafen.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.vellafen.app.config.BackupCodec
import org.vellafen.app.config.BackupFormatException

/**
 * Reads and opens the user-picked sealed backup, then stages its payload in [pendingRestore]
 * so the restore only happens after confirmation.
 */
internal suspend fun importBackup(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    pendingRestore: MutableState<String?>,
    msgErrNotBackup: String,
    msgErrVersion: String,
    msgErrCorrupt: String,
    msgErrRead: String,
) {
    busy.value = true
    // Only the read runs on IO; opening and encoding below run on the caller's dispatcher.
    val blob = withContext(Dispatchers.IO) { readBackupBytes(context, uri) }
    busy.value = false
    // On a read failure nothing is parsed and pendingRestore keeps its previous value.
    if (blob == null) {
        notice.value = msgErrRead
        return
    }
    // Format errors map to a message per reason; any other failure is reported as corrupt.
    runCatching { BackupCodec.encodePayload(BackupCodec.open(blob)) }
        .onSuccess { pendingRestore.value = it }
        .onFailure { throwable: Throwable ->
            notice.value =
                when (throwable) {
                    is BackupFormatException -> when (throwable.reason) {
                        // Each reason maps to its own message; as an expression, this when must
                        // cover every Reason.
                        BackupFormatException.Reason.NOT_A_BACKUP -> msgErrNotBackup
                        BackupFormatException.Reason.UNSUPPORTED -> msgErrVersion
                        BackupFormatException.Reason.CORRUPT -> msgErrCorrupt
                    }
                    else -> msgErrCorrupt
                }
        }
}
