/*
 * The result of reading one stored copy: decoded fields, absent, or unreadable.
 */
package org.vellafen.app.license

sealed interface Slot {
    data class Ok(val firstLaunchMs: Long, val lastSeenMs: Long, val licenseCode: String) : Slot
    object Missing : Slot
    /**
     * mergeSlots treats only Corrupt slots as tampering.
     */
    object Corrupt : Slot
}
