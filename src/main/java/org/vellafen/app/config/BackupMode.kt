package org.vellafen.app.config

/**
 * How an import should treat the current configuration. REPLACE overwrites
 * everything; MERGE keeps existing records and adds the ones present in the
 * backup, resolving name collisions via the [NameConflict] policy.
 */
enum class BackupMode { REPLACE, MERGE }
