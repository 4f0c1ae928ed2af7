/*
 * Holds a license status plus remaining trial days, which default to zero; expired or tampered
 * states are blocked.
 */
package org.vellafen.app.license

data class LicenseState(val status: LicenseStatus, val daysLeft: Int = 0) {
    val isBlocked get() = status == LicenseStatus.EXPIRED || status == LicenseStatus.TAMPERED
    companion object {
        /**
         * A new trial starts with 30 days left.
         */
        fun freshTrial() = LicenseState(LicenseStatus.TRIAL, 30)
    }
}
