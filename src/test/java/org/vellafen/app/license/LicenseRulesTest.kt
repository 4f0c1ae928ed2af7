/*
 * Tests the trial and license rules through evaluate, the slot encoding and merging, and
 * LicenseCore's machine code and verify, all at a fixed clock value so results do not depend on
 * the real time. Slots are decoded one by one, then mergeSlots turns them into a single
 * LicenseRecord that evaluate reads.
 */
package org.vellafen.app.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules job 14 rests on: day count, clock rollback, slot checksum and tamper, code form. */
class LicenseRulesTest {
    private val day = 86_400_000L
    private val now = 1_800_000_000_000L

    /**
     * Builds a record from a first launch and a last-seen time with an empty code, then evaluates
     * it at the given clock value.
     */
    private fun stateAt(first: Long, last: Long = first, at: Long = now) =
        evaluate(LicenseRecord(first, last, ""), "0123456789ABCDEF", at)

    @Test
    fun trialDaysCountFromTheFirstLaunch() {
        assertEquals(LicenseState.freshTrial(), evaluate(null, "M", now))
        assertEquals(LicenseState(LicenseStatus.TRIAL, 30), stateAt(now))
        // First launch 30 days minus 1 ms ago leaves 1 ms, which still counts as 1 whole day;
        // exactly 30 days gives EXPIRED.
        assertEquals(LicenseState(LicenseStatus.TRIAL, 1), stateAt(now - 30 * day + 1))
        assertEquals(LicenseState(LicenseStatus.EXPIRED), stateAt(now - 30 * day))
    }

    @Test
    fun aClockSetBackDoesNotExtendTheTrial() {
        // First launch was 10 days ago, last seen is now and the clock reads 20 days back. The
        // result is 20 days left, the same as counting from last seen, so setting the clock back
        // gains nothing.
        assertEquals(LicenseState(LicenseStatus.TRIAL, 20), stateAt(now - 10 * day, at = now - 20 * day, last = now))
        assertEquals(LicenseState(LicenseStatus.EXPIRED), stateAt(now - 31 * day, at = now - 40 * day, last = now))
    }

    @Test
    fun slotsCarryAChecksumSoAChangeIsSeenAsTampering() {
        val slot = encodeSlot(LicenseRecord(now - day, now, ""))
        assertEquals(Slot.Ok(now - day, now, ""), decodeSlot(slot))
        val (version, body, sum) = slot.split("|")
        // Changes one character of the body but keeps the old checksum, so decodeSlot must notice
        // the mismatch.
        val edited = "$version|${body.replaceFirst(body[2], if (body[2] == 'A') 'B' else 'A')}|$sum"
        assertEquals(Slot.Corrupt, decodeSlot(edited))
        assertEquals(Slot.Corrupt, decodeSlot("garbage"))

        assertNull(mergeSlots(listOf(Slot.Missing, Slot.Missing)))
        assertTrue(mergeSlots(listOf(Slot.Corrupt, Slot.Missing))!!.tampered)
        // Across the good slots, the earliest first launch and the latest last seen win, and a
        // corrupt slot beside them leaves tampered false.
        val merged = mergeSlots(listOf(Slot.Ok(5 * day, 6 * day, ""), Slot.Corrupt, Slot.Ok(3 * day, 4 * day, "")))!!
        assertEquals(LicenseRecord(3 * day, 6 * day, "", tampered = false), merged)
        assertEquals(LicenseState(LicenseStatus.TAMPERED), evaluate(LicenseRecord(0, 0, "", tampered = true), "M", now))
    }

    @Test
    fun onlyAGenuineCodeVerifies() {
        val machine = LicenseCore.machineCodeFrom("id|board|device")
        assertTrue(machine.matches(Regex("[0-9A-F]{16}")))
        assertFalse(machine == LicenseCore.machineCodeFrom("id|board|other"))
        assertEquals(VerifyResult.INVALID, LicenseCore.verify("", machine))
        assertEquals(VerifyResult.INVALID, LicenseCore.verify("not a code", machine))
        assertEquals(VerifyResult.INVALID, LicenseCore.verify("$machine-0000000000000000", machine))
        val record = LicenseRecord(now, now, "$machine-0000000000000000")
        // A code with the right machine prefix but a zero tail fails verify, so the record holding
        // it stays on trial.
        assertEquals(LicenseState(LicenseStatus.TRIAL, 30), evaluate(record, machine, now))
    }
}
