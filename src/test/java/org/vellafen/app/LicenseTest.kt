/*
 * Robolectric tests of the trial and licence checks. Two tests set up stored licence data and then
 * drive MainActivity to check the blocking dialog. One test calls LicenseManager and LicenseStore
 * directly. Licence data lives in several slots (readSlots is indexed 0 and 2), and the tests read
 * them back to check that each slot holds the same record.
 */
package org.vellafen.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.vellafen.app.license.LicenseManager
import org.vellafen.app.license.LicenseRecord
import org.vellafen.app.license.LicenseStatus
import org.vellafen.app.license.LicenseStore
import org.vellafen.app.license.Slot

/** Job 14: trial and licence, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Milliseconds in one day, used to place first launch and last seen relative to now.
     */
    private val day = 86_400_000L

    @Test
    fun anExpiredTrialForcesTheLicenceDialogUntilExit() {
        val now = System.currentTimeMillis()
        // First launch and last seen are both 31 days back, one day past the 30-day trial, so the
        // app starts with the trial expired.
        LicenseStore(context).write(LicenseRecord(now - 31 * day, now - 31 * day, ""))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("The 30-day trial has ended", substring = true).assertIsDisplayed()
            val machine = LicenseManager(context).machineCode()
            // The machine code is 16 uppercase hex digits; the dialog shows it as-is and Copy puts
            // exactly that string on the clipboard.
            assertTrue(machine.matches(Regex("[0-9A-F]{16}")))
            compose.onNodeWithText(machine).assertIsDisplayed()
            compose.onNodeWithText("Copy").performClick()
            compose.onNodeWithText("Copied to the clipboard.").assertIsDisplayed()
            val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(machine, clip.getItemAt(0).text.toString())

            compose.onNodeWithText("Activate").performClick()
            // Activate with an empty field gives a prompt, and a code that is not valid gives a
            // different error. Each message is scrolled into view before the check.
            compose.onNodeWithText("Enter a licence code.").performScrollTo().assertIsDisplayed()
            compose.onNodeWithText("Licence code").performTextInput("abc-123")
            compose.onNodeWithText("Activate").performClick()
            compose.onNodeWithText("This licence code is not valid.").performScrollTo().assertIsDisplayed()

            // Back does not dismiss the licence dialog: Exit is still shown afterwards, and
            // pressing it finishes the activity.
            ShadowDialog.getLatestDialog().onBackPressed()
            compose.onNodeWithText("Exit").assertIsDisplayed().performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun corruptSlotsReadAsTampered() {
        // A preferences entry and a hidden file are both filled with values that cannot be parsed
        // as slots. The app then reports the licence data as changed instead of starting a trial.
        context.getSharedPreferences("vellafen_state", Context.MODE_PRIVATE).edit().putString("state", "1|x|y").commit()
        File(context.filesDir, ".licstate").writeText("edited")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("The licence data was changed", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Exit").assertIsDisplayed()
        }
    }

    @Test
    fun theManagerRecordsTheFirstLaunchAndNeverMovesLastSeenBack() {
        val manager = LicenseManager(context)
        // With no stored data, the first state() call starts a trial with 30 days left and writes
        // the first launch time to the slots.
        assertEquals(LicenseStatus.TRIAL, manager.state().status)
        val first = (LicenseStore(context).readSlots()[0] as Slot.Ok).firstLaunchMs
        assertEquals(30, manager.state().daysLeft)
        assertEquals(first, (LicenseStore(context).readSlots()[2] as Slot.Ok).firstLaunchMs)

        val ahead = System.currentTimeMillis() + 40 * day
        // Last seen is 40 days ahead of now. The trial then counts as expired, and the check
        // leaves that later last-seen value in every slot instead of moving it back to the current
        // time.
        LicenseStore(context).write(LicenseRecord(first, ahead, ""))
        assertEquals(LicenseStatus.EXPIRED, manager.state().status)
        assertTrue(LicenseStore(context).readSlots().all { it == Slot.Ok(first, ahead, "") })
    }
}
