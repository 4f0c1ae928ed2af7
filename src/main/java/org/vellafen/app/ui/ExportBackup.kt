package org.vellafen.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.vellafen.app.config.ConfigRepository

/** Writes the sealed backup to [uri] off the main thread and reports the outcome in [notice]. */
internal suspend fun exportBackup(
    repo: ConfigRepository,
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    msgBackupDone: String,
    msgErrWrite: String,
) {
    // The busy flag covers only the IO phase and is cleared before the notice is set.
    busy.value = true
    // writeBackup turns every failure into false, so this yields a Boolean rather than throwing.
    val ok = withContext(Dispatchers.IO) { writeBackup(repo, context, uri) }
    busy.value = false
    notice.value = if (ok) msgBackupDone else msgErrWrite
}
