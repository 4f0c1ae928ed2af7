/*
 * The four license outcomes that evaluate can return.
 */
package org.vellafen.app.license

enum class LicenseStatus { REGISTERED, TRIAL, EXPIRED, TAMPERED }
