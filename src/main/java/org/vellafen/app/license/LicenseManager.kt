package org.vellafen.app.license

import android.content.Context

/**
 * Joins the machine code, the stored slots and [evaluate]. Every [state] read records the first
 * launch and the latest time seen, so the trial counts from the first launch and a clock set back
 * does not extend it.
 */
class LicenseManager(private val context: Context) {

    private val store = LicenseStore(context)

    private val code: String by lazy { machineCode(context) }

    fun machineCode(): String = code

    fun state(): LicenseState {
        val now = System.currentTimeMillis()
        val record = mergeSlots(store.readSlots())
        // Tampered slots are left as they are: writing fresh ones would restart the trial.
        if (record?.tampered != true) save(record, record?.licenseCode.orEmpty(), now)
        return evaluate(record, machineCode(), now)
    }

    /** A VALID code is stored, so [state] reads REGISTERED from then on. */
    fun activate(code: String): VerifyResult {
        val result = LicenseCore.verify(code, machineCode())
        if (result == VerifyResult.VALID) {
            save(mergeSlots(store.readSlots()), code.trim(), System.currentTimeMillis())
        }
        return result
    }

    private fun save(record: LicenseRecord?, licenseCode: String, now: Long) {
        val first = record?.firstLaunchMs?.takeIf { it > 0 } ?: now
        store.write(LicenseRecord(first, maxOf(record?.lastSeenMs ?: 0, now), licenseCode))
    }
}
