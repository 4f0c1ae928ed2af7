/*
 * Decides the license state from a merged record: a verified license code wins, then tampering,
 * then a 30-day trial counted in whole days since first launch.
 */
@file:JvmName("LicenseStateKt")

package org.vellafen.app.license

private const val MILLIS_PER_DAY = 86_400_000L

fun evaluate(record: LicenseRecord?, machineCode: String, nowMs: Long): LicenseState {
    if (record == null) return LicenseState.freshTrial()
    if (record.licenseCode.isNotEmpty() &&
        LicenseCore.verify(record.licenseCode, machineCode) == VerifyResult.VALID) {
        return LicenseState(LicenseStatus.REGISTERED)
    }
    if (record.tampered) return LicenseState(LicenseStatus.TAMPERED)
    // A non-positive first launch means no trial start was stored, so a fresh trial is granted.
    if (record.firstLaunchMs <= 0) return LicenseState.freshTrial()

    // Never count time before the last recorded launch, so rolling the clock back doesn't extend the trial.
    val effective = maxOf(nowMs, record.lastSeenMs)
    // Integer division drops partial days: 2.5 days elapsed gives used 2 and daysLeft 28, while 30
    // days elapsed gives EXPIRED.
    val used = ((effective - record.firstLaunchMs) / MILLIS_PER_DAY).toInt()
    val daysLeft = 30 - used
    return if (daysLeft > 0) {
        LicenseState(LicenseStatus.TRIAL, daysLeft)
    } else {
        LicenseState(LicenseStatus.EXPIRED)
    }
}
