/*
 * Builds a device fingerprint by joining the Android ID and several Build fields with '|' and
 * handing the string to LicenseCore.machineCodeFrom.
 */
@file:JvmName("MachineCodeKt")

package org.vellafen.app.license

import android.content.Context
import android.os.Build
import android.provider.Settings

fun machineCode(context: Context): String {
    // A failed lookup or a blank or "unknown" ID falls back to a fixed placeholder, so the joined
    // string keeps the same number of fields.
    val androidId = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()?.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
        ?: "NOANDROIDID"
    val raw = listOf(
        androidId,
        Build.BOARD, Build.BOOTLOADER, Build.DEVICE, Build.HARDWARE,
        Build.MANUFACTURER, Build.MODEL, Build.PRODUCT
    ).joinToString("|")
    return LicenseCore.machineCodeFrom(raw)
}
