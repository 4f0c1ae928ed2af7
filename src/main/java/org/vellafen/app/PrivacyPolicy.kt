/*
 * Holds the app's privacy policy as one top-level read-only string, built from a raw string
 * literal so its line breaks and punctuation stay as written. Nothing here formats or localizes
 * the text, so every reader gets the same value.
 */
package org.vellafen.app

/**
 * trimIndent drops the blank first line after the opening quotes and the blank last line before
 * the closing quotes. Every text line starts at column zero, so the common indent is zero and
 * nothing else is cut. Blank lines between sections remain and still separate the paragraphs. The
 * text has no dollar sign, so no template substitution happens.
 */
val privacyPolicyText = """
Last updated: 2026-10-04

Introduction
This privacy policy applies to every version of VellaFen. We value your privacy, and this policy explains what the app collects, how it uses that information, and how it is protected.

Information collection

Machine code
When a license code is activated, the app builds a machine code from these device values:
- The Android device identifier (Settings.Secure.ANDROID_ID)
- Device and hardware values (Build.BOARD, BOOTLOADER, DEVICE, HARDWARE, MANUFACTURER, MODEL, PRODUCT)
They are hashed with SHA-256 and the first 8 bytes are shown as 16 hexadecimal characters. The machine code exists only to tie a license code to one device. It is never uploaded to any server: every check runs on this device.

Usage data
The app collects no usage data, no behavioural data and no personal information.

Information use
- Machine code: local license verification only, so one code covers one device
- License code: kept in the app private storage on this device, to record the authorization state
- Trial data: kept on this device, to record when the trial period started and ended

Information storage
All data stays on your device, in the app private storage area (SharedPreferences and the app private files directory), and is deleted when the app is uninstalled. The app sends no user data to any external server.

Information sharing
We do not sell, trade or transfer your information to any third party.

Third-party services
The app integrates no third-party analytics, tracking or advertising services.

Data security
- Local data never travels over the network
- License verification uses cryptographically secure algorithms (SHA-256 and HMAC-SHA256)
- Trial data is stored obfuscated and carries a checksum, so a change leaves a trace

Policy updates
We may update this policy from time to time. The updated version is published in the About window of the app.

Contact us
Email: service@appmaker.example
Website: https://www.appmaker.example
""".trimIndent()
