package org.vellafen.app.config

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.Base64

/**
 * The single source of truth for the app's saved connections + commands.
 *
 * The loaded [AppConfig] lives in a Compose state, so every UI read of [config]
 * recomposes whatever is looking at it, and every mutation both updates the
 * observable state and persists to `vellafen.json` immediately.
 */
class ConfigRepository(private val store: ConfigStore, initial: AppConfig = store.load()) {

    /**
     * Holds the whole config as one immutable value; every change swaps in a new copy, so readers
     * never see a half-applied edit.
     */
    private val configState = mutableStateOf(initial)

    val config: AppConfig
        get() = configState.value

    val path: String
        get() = store.path

    /** Whether the config file already exists (false = first ever run). */
    val fileExists: Boolean
        get() = store.exists()

    /** Folder holding restored key files, next to the config file. */
    val keysDir: File
        get() = File(File(path).parentFile, "keys")

    fun upsertConnection(conn: SshConnection) {
        // An empty id marks a new row; it gets a fresh id here, so a stored row never has an empty
        // id.
        val id = conn.id.ifEmpty { newId() }
        val stored = conn.copy(id = id)
        // A matching id means the row is replaced in place, so its position in the list is kept;
        // otherwise it is appended at the end.
        val exists = config.connections.any { it.id == id }
        val next =
            if (exists) {
                config.copy(
                    connections = config.connections.map { if (it.id == id) stored else it },
                )
            } else {
                config.copy(connections = config.connections + stored)
            }
        replace(next)
    }

    /** Adds or updates a saved command; returns its id (newly generated if it was new). */
    fun upsertCommand(cmd: CommandItem): String {
        val id = cmd.id.ifEmpty { newId() }
        val stored = cmd.copy(id = id)
        val exists = config.commands.any { it.id == id }
        val next =
            if (exists) {
                config.copy(commands = config.commands.map { if (it.id == id) stored else it })
            } else {
                config.copy(commands = config.commands + stored)
            }
        replace(next)
        return id
    }

    fun deleteConnection(id: String) {
        replace(config.copy(connections = config.connections.filterNot { it.id == id }))
    }

    fun deleteCommand(id: String) {
        replace(config.copy(commands = config.commands.filterNot { it.id == id }))
    }

    fun setActiveConnection(id: String) {
        // No-op write avoids a needless re-save when re-selecting the same connection.
        if (config.activeConnectionId == id) return
        replace(config.copy(activeConnectionId = id))
    }

    fun setLastCommand(id: String) {
        if (config.lastCommandId == id) return
        replace(config.copy(lastCommandId = id))
    }

    fun setWordWrap(on: Boolean) {
        if (config.wordWrap == on) return
        replace(config.copy(wordWrap = on))
    }

    /** 1–30 minute keep-alive; clamps out-of-range input. */
    fun setKeepAliveMinutes(minutes: Int) {
        val m = minutes.coerceIn(1, 30)
        if (config.keepAliveMinutes == m) return
        replace(config.copy(keepAliveMinutes = m))
    }

    private fun newId(): String = BackupImporter.newLegacyId()

    /**
     * Builds an export payload from the current config: snapshots every referenced private-key
     * file's content so a key-auth profile round-trips to a new device. Missing or unreadable key
     * files are silently omitted (the connection still exports; it just won't carry a key).
     */
    fun exportPayload(savedAt: Long = System.currentTimeMillis() / 1000): BackupPayload {
        // Several connections can share one key path; distinct keeps each file from being exported
        // more than once.
        val keyFiles =
            config.connections
                .map { it.privateKey }
                .filter { it.isNotEmpty() }
                .distinct()
                .mapNotNull { path ->
                    val f = File(path)
                    // Paths that are not regular files, and any read failure, give null, and
                    // mapNotNull drops those entries.
                    if (!f.isFile) {
                        null
                    } else {
                        runCatching {
                            KeyFileEntry(path, Base64.getEncoder().encodeToString(f.readBytes()))
                        }.getOrNull()
                    }
                }
        return BackupPayload(savedAt = savedAt, config = config, keyFiles = keyFiles)
    }

    /**
     * Restores bundled key files into [keysDir], remaps each imported connection's [SshConnection.privateKey]
     * to its new device path, applies the [mode]/[conflict] merge semantics, persists, and returns the tally.
     */
    fun importBackup(payload: BackupPayload, mode: BackupMode, conflict: NameConflict): ImportSummary {
        // Key files are restored before the merge so the old-to-new path map is ready for the
        // rewrite below.
        val keyMap = BackupImporter.restoreKeyFiles(payload.keyFiles, keysDir)
        val (next, summary) =
            when (mode) {
                // REPLACE ignores the current config entirely; only MERGE reads it and uses the
                // conflict rule.
                BackupMode.REPLACE -> BackupImporter.replaced(payload.config)
                BackupMode.MERGE -> BackupImporter.merge(config, payload.config, conflict)
            }
        // Key paths are rewritten on every resulting connection, including ones kept from the
        // current config in a merge.
        replace(
            next.copy(
                connections = next.connections.map { BackupImporter.rewriteKeyPaths(it, keyMap) },
            ),
        )
        return summary
    }

    /**
     * The state changes first, so the UI updates even if the save throws; the exception still
     * reaches the caller.
     */
    private fun replace(next: AppConfig) {
        configState.value = next
        store.save(next)
    }

    companion object {
        const val FILE_NAME = "vellafen.json"

        /** Repository backed by `vellafen.json` inside [dir]. */
        fun inDir(dir: File): ConfigRepository = ConfigRepository(ConfigStore(File(dir, FILE_NAME)))
    }
}
