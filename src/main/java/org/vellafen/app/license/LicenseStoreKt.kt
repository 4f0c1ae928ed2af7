/*
 * Converts a license record to and from its stored text and merges several decoded copies into one
 * record. encodeSlot masks the plain fields with a repeating key, Base64-encodes the result and
 * appends a checksum. decodeSlot reverses these steps and returns Corrupt when the version,
 * checksum or numeric fields don't check out.
 */
@file:JvmName("LicenseStoreKt")

package org.vellafen.app.license

import java.util.Base64

// Slot format: "1|<base64 of xor-masked plain>|<checksum of plain>".
fun encodeSlot(record: LicenseRecord): String {
    val plain = "${record.firstLaunchMs}|${record.lastSeenMs}|${record.licenseCode}"
    return "1|${obfuscateSlot(plain)}|${LicenseCore.checksum(plain)}"
}

fun decodeSlot(value: String): Slot {
    // With limit 3, any further '|' stays inside the checksum part.
    val parts = value.split("|", limit = 3)
    if (parts.size != 3) return Slot.Corrupt
    val (version, obf, sum) = parts
    if (version != "1") return Slot.Corrupt
    val plain = deobfuscateSlot(obf) ?: return Slot.Corrupt
    // The checksum is recomputed over the decoded text, so a change to either the masked data or
    // the stored sum yields Corrupt.
    if (!LicenseCore.constantTimeEquals(LicenseCore.checksum(plain), sum)) return Slot.Corrupt
    // With limit 3, the license code may itself contain '|'.
    val fields = plain.split("|", limit = 3)
    if (fields.size != 3) return Slot.Corrupt
    val first = fields[0].toLongOrNull() ?: return Slot.Corrupt
    val last = fields[1].toLongOrNull() ?: return Slot.Corrupt
    if (first < 0 || last < 0) return Slot.Corrupt
    return Slot.Ok(first, last, fields[2])
}

private fun obfuscateSlot(plain: String): String {
    val key = LicenseCore.storeKey
    val bytes = plain.toByteArray(Charsets.UTF_8)
    val masked = ByteArray(bytes.size) { i -> (bytes[i].toInt() xor key[i % key.size].toInt()).toByte() }
    return Base64.getEncoder().encodeToString(masked)
}

/**
 * Invalid Base64 returns null, which decodeSlot turns into Corrupt.
 */
private fun deobfuscateSlot(value: String): String? = runCatching {
    val key = LicenseCore.storeKey
    val raw = Base64.getDecoder().decode(value)
    val plain = ByteArray(raw.size) { i -> (raw[i].toInt() xor key[i % key.size].toInt()).toByte() }
    String(plain, Charsets.UTF_8)
}.getOrNull()

// Earliest first launch and latest last-seen across valid slots; only corrupt slots means tampering.
fun mergeSlots(slots: List<Slot>): LicenseRecord? {
    val ok = slots.filterIsInstance<Slot.Ok>()
    if (ok.isEmpty()) {
        if (slots.any { it is Slot.Corrupt }) return LicenseRecord(0, 0, "", tampered = true)
        // Only Missing slots means nothing was stored yet, so evaluate starts a fresh trial.
        return null
    }
    val first = ok.map { it.firstLaunchMs }.min()
    var last = ok.map { it.lastSeenMs }.max()
    // The code comes from the first Ok slot, in slot order, that has a non-empty one.
    val code = ok.firstOrNull { it.licenseCode.isNotEmpty() }?.licenseCode ?: ""
    return LicenseRecord(first, last, code, tampered = false)
}
