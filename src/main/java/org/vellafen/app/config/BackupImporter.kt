package org.vellafen.app.config

import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * Merges an imported [BackupPayload] into the current [AppConfig].
 *
 * Consistent rules apply to both connections and commands:
 *
 *  - **name conflict** (incoming record has the same non-empty name as a
 *    current record): governed by [NameConflict]. SKIP keeps the current
 *    record as-is and ignores the incoming one. Otherwise the incoming
 *    record replaces the current one while keeping the current id.
 *  - **id conflict** (incoming record shares an `id` with a current record):
 *    the incoming record is re-keyed with a fresh id and **added** as a
 *    copy. An existing id is never reused.
 *  - Everything else is additive.
 *
 * Key files are restored into the given keys directory with a deterministic
 * filename; [rewriteKeyPaths] points connections at the restored files.
 */
object BackupImporter {

    /**
     * Returns [config] unchanged together with a summary that counts every
     * connection and command as added.
     */
    fun replaced(config: AppConfig): Pair<AppConfig, ImportSummary> {
        // Only the added counts are set here, and the config itself passes through untouched.
        val summary = ImportSummary(
            connectionsAdded = config.connections.size,
            commandsAdded = config.commands.size,
        )
        return config to summary
    }

    fun merge(
        current: AppConfig,
        incoming: AppConfig,
        conflict: NameConflict,
    ): Pair<AppConfig, ImportSummary> {
        val conns = mergeList(
            current = current.connections,
            incoming = incoming.connections,
            conflict = conflict,
            idOf = { it.id },
            nameOf = { it.name },
            withId = { conn, id -> conn.copy(id = id) },
        )
        val cmds = mergeList(
            current = current.commands,
            incoming = incoming.commands,
            conflict = conflict,
            idOf = { it.id },
            nameOf = { it.name },
            withId = { cmd, id -> cmd.copy(id = id) },
        )
        return current.copy(connections = conns.items, commands = cmds.items) to
            ImportSummary(
                connectionsAdded = conns.added,
                connectionsReplaced = conns.replaced,
                connectionsSkipped = conns.skipped,
                commandsAdded = cmds.added,
                commandsReplaced = cmds.replaced,
                commandsSkipped = cmds.skipped,
            )
    }

    private data class ListMerge<T>(
        val items: List<T>,
        val added: Int,
        val replaced: Int,
        val skipped: Int,
    )

    private fun <T> mergeList(
        current: List<T>,
        incoming: List<T>,
        conflict: NameConflict,
        idOf: (T) -> String,
        nameOf: (T) -> String,
        withId: (T, String) -> T,
    ): ListMerge<T> {
        /**
         * items grows as incoming records land. A later incoming record can therefore match, by
         * name or id, one added earlier in the same import.
         */
        var items = current
        var added = 0
        var replaced = 0
        var skipped = 0
        for (inc in incoming) {
            val name = nameOf(inc)
            // Empty names never count as a conflict. Otherwise only the first record with an equal
            // name is affected.
            val nameHit = if (name.isEmpty()) -1 else
                items.indexOfFirst { nameOf(it) == name }
            when {
                // Name matching runs before id matching, so a record that matches on both is
                // skipped or replaced, never added as a copy.
                nameHit >= 0 && conflict == NameConflict.SKIP -> {
                    skipped++
                }
                nameHit >= 0 -> {
                    // The replacement keeps the id of the current record it overwrites, and stays
                    // at that record's position in the list.
                    val preservedId = idOf(items[nameHit])
                    items = items.mapIndexed { i, e ->
                        if (i == nameHit) withId(inc, preservedId) else e
                    }
                    replaced++
                }
                items.any { idOf(it) == idOf(inc) } -> {
                    // id collision but different name — mint a fresh id so
                    // the record lands as an additive copy.
                    val fresh = newLegacyId()
                    items = items + withId(inc, fresh)
                    added++
                }
                else -> {
                    // An incoming record with an empty id gets a fresh one. Otherwise it keeps its
                    // own id.
                    items = items + withId(inc, idOf(inc).ifEmpty { newLegacyId() })
                    added++
                }
            }
        }
        return ListMerge(items, added, replaced, skipped)
    }

    /**
     * Writes base64 key payloads to [keysDir] using deterministic filenames
     * derived from the backup `path` so re-importing the same backup is
     * idempotent. Returns a map of `backup path` → `on-disk absolute path`
     * that callers can apply to connections via [rewriteKeyPaths].
     */
    fun restoreKeyFiles(entries: List<KeyFileEntry>, keysDir: File): Map<String, String> {
        if (entries.isEmpty()) return emptyMap()
        keysDir.mkdirs()
        val out = HashMap<String, String>()
        for (entry in entries) {
            // Entries with an empty path or empty content are skipped and left out of the returned
            // map.
            if (entry.path.isEmpty() || entry.content.isEmpty()) continue
            // A failing entry, such as invalid base64 or a failed write, is dropped without error.
            // Connections pointing at its path then keep that path unchanged.
            runCatching {
                val raw = Base64.getDecoder().decode(entry.content)
                // Deterministic filename derived from the path keeps multiple
                // imports of the same backup idempotent (overwrites the same
                // file).
                val fileName = "key_${entry.path.hashCode().toUInt().toString(16)}.key"
                val file = File(keysDir, fileName)
                file.writeBytes(raw)
                out[entry.path] = file.absolutePath
            }
        }
        return out
    }

    fun rewriteKeyPaths(
        conn: SshConnection,
        restored: Map<String, String>,
    ): SshConnection {
        if (restored.isEmpty()) return conn
        // Connections without a key, and keys absent from the map, are returned unchanged.
        val path = conn.privateKey.takeIf(String::isNotEmpty) ?: return conn
        return conn.copy(privateKey = restored[path] ?: path)
    }

    /** Fresh id: an upper-case random UUID wrapped in braces. */
    fun newLegacyId(): String = "{${UUID.randomUUID().toString().uppercase()}}"
}
