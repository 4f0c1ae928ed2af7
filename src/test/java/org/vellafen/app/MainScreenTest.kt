/*
 * Robolectric tests that drive MainActivity's main screen the way a user would, by tapping visible
 * text, and then check the config saved on disk. The tests rely on the demo data a first start
 * shows: two connections, and saved commands that include Disk usage and System info. Some tests
 * close the activity and launch it again to show that a choice survives a restart. start() returns
 * a scenario that each use block closes at its end.
 */
package org.vellafen.app

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4–7 and 13: load, save as, clear, switch connections, about. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun loadFiltersTheSavedCommandsAndFillsTheEditor() {
        start().use {
            tap("Load")
            // Text that matches no command's name or text empties the list and shows its message.
            compose.onNodeWithText("Filter by name or text").performTextInput("nothing like it")
            compose.onNodeWithText("No command matches the filter.").assertIsDisplayed()
            // The filter matches command text as well as names: "uptime" keeps System info, whose
            // command contains it, and hides Disk usage.
            compose.onNodeWithText("nothing like it").performTextReplacement("uptime")
            compose.onNodeWithText("Disk usage").assertDoesNotExist()
            tap("System info")
            compose.onNodeWithText("uname -a && uptime").assertIsDisplayed()
            // Choosing a command puts its text in the editor and adds a note line with its name to
            // the output.
            compose.onNodeWithText("# Loaded: System info", substring = true).assertIsDisplayed()
        }
        // The loaded command's id is saved as lastCommandId, so the next start shows the same
        // command text.
        assertEquals("{BEEF0012-0000-4000-8000-000000000012}", saved().lastCommandId)
        start().use { compose.onNodeWithText("uname -a && uptime").assertIsDisplayed() }
    }

    @Test
    fun saveAsStoresTheEditorTextAndClearEmptiesIt() {
        start().use {
            // Replaces the demo command "df -h" so the saved text can be told apart from it.
            compose.onNodeWithText("df -h").performTextReplacement("ls -la")
            tap("Save as")
            // OK with an empty name is refused with a message, and the name dialog stays open for
            // typing.
            tap("OK")
            compose.onNodeWithText("Enter a name.").assertIsDisplayed()
            compose.onNodeWithText("Name").performTextInput("Listing")
            tap("OK")
            compose.onNodeWithText("# Saved as: Listing", substring = true).assertIsDisplayed()
            tap("Load")
            compose.onNodeWithText("Filter by name or text").performTextInput("ls")
            compose.onNodeWithText("Listing").assertIsDisplayed()
            tap("Cancel")

            // Clear empties the editor; Save as then reports the empty editor.
            tap("Clear")
            compose.onNodeWithText("ls -la").assertDoesNotExist()
            tap("Save as")
            compose.onNodeWithText("Nothing to save: the editor is empty.").assertIsDisplayed()
        }
        // single fails if Listing was saved twice or not at all. The new command's id also becomes
        // lastCommandId.
        val listing = saved().commands.single { it.name == "Listing" }
        assertEquals("ls -la", listing.command)
        assertEquals(listing.id, saved().lastCommandId)
    }

    @Test
    fun switchChoosesEditsAddsAndDeletesConnections() {
        start().use {
            tap("Switch")
            // Tapping a row's name selects that connection, and the status line then shows its
            // user, host and port.
            tap("Cloud server")
            compose.onNodeWithText("Connection: Cloud server (root@example.com:22)").assertIsDisplayed()
        }
        assertEquals("{BEEF0002-0000-4000-8000-000000000002}", saved().activeConnectionId)
        start().use {
            compose.onNodeWithText("Connection: Cloud server", substring = true).assertIsDisplayed()
            tap("Switch")
            // Index 0 is the first row, Home NAS, so Cloud server is the only connection left at
            // the end.
            compose.onAllNodesWithText("Delete")[0].performClick()
            compose.onNodeWithText("Home NAS").assertDoesNotExist()
            // After the delete, Edit at index 0 belongs to Cloud server, so its editor shows the
            // user root.
            compose.onAllNodesWithText("Edit")[0].performClick()
            compose.onNodeWithText("SSH connection").assertIsDisplayed()
            compose.onNodeWithText("root").assertIsDisplayed()
            tap("Cancel")
            tap("Switch")
            tap("Add connection")
            // A new connection's editor starts with port 22 already filled in.
            compose.onNodeWithText("22").assertIsDisplayed()
        }
        assertEquals(listOf("Cloud server"), saved().connections.map { it.name })
    }

    @Test
    fun aboutShowsVersionTrialLinksLicenceAndPrivacyPolicy() {
        start().use {
            tap("ⓘ")
            compose.onNodeWithText("VellaFen " + BuildConfig.VERSION_NAME).assertIsDisplayed()
            compose.onNodeWithText("Trial: 30 days left").assertIsDisplayed()
            // checkActivities(true) makes Robolectric's startActivity fail when no activity
            // handles the intent, so tapping the link shows the app's error message.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
            tap("https://www.appmaker.example")
            compose.onNodeWithText("No app can open this link.").assertExists()
            tap("Licence")
            compose.onNodeWithText("Machine code").assertIsDisplayed()
            tap("Close")
            compose.onNodeWithText("Machine code").assertDoesNotExist()
            tap("ⓘ")
            // Read sits low in the About dialog and has to be scrolled to; what it opens contains
            // the text Machine code.
            compose.onNodeWithText("Read").performScrollTo().performClick()
            compose.onNodeWithText("Machine code", substring = true).assertExists()
        }
    }
}
