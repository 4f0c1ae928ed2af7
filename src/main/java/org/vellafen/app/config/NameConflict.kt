package org.vellafen.app.config

/**
 * What a MERGE import does with an incoming record whose name matches a current one: SKIP keeps
 * the current record, OVERWRITE replaces it while keeping its id.
 */
enum class NameConflict { SKIP, OVERWRITE }
