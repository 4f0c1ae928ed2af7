/*
 * The outcomes of license code verification; evaluate registers only on VALID.
 */
package org.vellafen.app.license

enum class VerifyResult { VALID, MISMATCH, INVALID }
