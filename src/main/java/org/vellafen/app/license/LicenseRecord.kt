package org.vellafen.app.license

/**
 * Trial and licence data as merged from the stored slots. [tampered] is set when every stored slot
 * failed its checksum; it is never written back.
 */
data class LicenseRecord(
    val firstLaunchMs: Long,
    val lastSeenMs: Long,
    val licenseCode: String,
    val tampered: Boolean = false,
)
