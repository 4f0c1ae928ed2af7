/*
 * Counts what an import added, replaced or skipped for connections and commands, plus derived
 * totals of applied and skipped rows.
 */
package org.vellafen.app.config

/** Tallies what an import actually changed. */
data class ImportSummary(
    val connectionsAdded: Int = 0,
    val connectionsReplaced: Int = 0,
    val connectionsSkipped: Int = 0,
    val commandsAdded: Int = 0,
    val commandsReplaced: Int = 0,
    val commandsSkipped: Int = 0,
) {
    /**
     * Applied means added plus replaced, so 2 added and 1 replaced give 3; skipped rows are not
     * counted.
     */
    val connectionsApplied: Int get() = connectionsAdded + connectionsReplaced
    val commandsApplied: Int get() = commandsAdded + commandsReplaced
    /**
     * Adds skips of both kinds, so 1 skipped connection and 2 skipped commands give 3.
     */
    val skipped: Int get() = connectionsSkipped + commandsSkipped
}
