/*
 * Robolectric tests of the settings screen, which is reached by tapping the gear text after
 * MainActivity starts. They cover the connection and command editors, two persisted options, and
 * backup and restore through the system document picker. Helpers find nodes by visible text. tap
 * scrolls first where it can, tap with an index picks among equal labels in list order, field
 * finds an editable node by its label, and tapInDialog limits the match to nodes inside a dialog.
 */
package org.vellafen.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8–12: the settings screen with its editors, backup and restore. */
@RunWith(RobolectricTestRunner::class)
class ManageScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun settings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { tap("⚙") }

    // The settings screen scrolls; the main screen and the dialogs' buttons do not.
    private fun tap(text: String) =
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Index counts matches in composition order, so index 0 is the first list item's button.
     */
    private fun tap(text: String, index: Int) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /**
     * Needed where the same label also appears on the screen behind the dialog, such as Delete,
     * Cancel and Restore.
     */
    private fun tapInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * hasSetTextAction tells a text field apart from other nodes with the same words, for example
     * the Password field from the Password login choice.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun type(label: String, text: String) = field(label).performTextReplacement(text)

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /** Plays the system document picker: answers the app's next request with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        // The file name only makes the URI distinct. Both registered streams open the real file,
        // so a backup writes into it and a restore reads from it.
        val uri = Uri.parse("content://picker/" + file.name)
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
        // Answers the intent that was actually started, so the result reaches the launcher that
        // made the request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun connectionsAreValidatedAddedEditedAndDeleted() {
        settings().use { scenario ->
            shows("Home NAS")
            shows("Cloud server")
            tap("Add connection")
            tap("OK")
            shows("Enter a name.")
            type("Name", "Loopback")
            type("Host", "127.0.0.1")
            // 70000 is above 65535, so the port check rejects it once the name has passed.
            type("Port", "70000")
            type("User", "demo")
            tap("OK")
            shows("Enter a port from 1 to 65535.")
            type("Port", "2222")
            tap("SSH key")
            // A key path that does not exist is refused on OK, and the message repeats the path.
            type("Key file", "/nope/id")
            tap("OK")
            shows("Key file not found: /nope/id")
            tap("Browse")
            // The picked key is copied into filesDir/keys, and the copy's path replaces the typed
            // one in the field.
            pick(scenario, File(filesDir.parentFile, "id_picked").apply { writeText("KEY") })
            val copied = File(filesDir, "keys").listFiles()!!.single()
            assertEquals("KEY", copied.readText())
            shows(copied.absolutePath)
            tap("Password")
            type("Password", "pw1")
            tap("Save")
            tap("OK")
            shows("demo@127.0.0.1:2222")
        }
        // plainPassword gives back pw1, yet the string pw1 must not appear anywhere in the config
        // file's text.
        assertEquals("pw1", saved().connections.single { it.name == "Loopback" }.plainPassword)
        assertFalse(configFile.readText().contains("pw1"))

        settings().use {
            // The saved password reads back into the editor, so saving again keeps it.
            tap("Edit", 2)
            type("Name", "Loopback 2")
            tap("OK")
            shows("Loopback 2")
            // Index 0 is Home NAS: Cancel in the confirm dialog keeps it, and Delete then removes
            // it.
            tap("Delete", 0)
            shows("Delete \"Home NAS\"?")
            tapInDialog("Cancel")
            shows("Home NAS")
            tap("Delete", 0)
            tapInDialog("Delete")
            compose.onNodeWithText("Home NAS").assertDoesNotExist()
        }
        assertEquals(listOf("Cloud server", "Loopback 2"), saved().connections.map { it.name })
        // Changing only the name kept the stored password.
        assertEquals("pw1", saved().connections.last().plainPassword)
    }

    @Test
    fun commandsAreValidatedAddedEditedAndDeleted() {
        settings().use {
            tap("Add command")
            tap("OK")
            shows("Enter a name.")
            type("Name", "Memory")
            tap("OK")
            shows("Enter a command.")
            type("Command", "free -m")
            tap("OK")
            shows("free -m")
            // Edit buttons count the two connections first and then the commands in order. Index 5
            // is therefore the new Memory, and Delete at index 2 is Disk usage.
            tap("Edit", 5)
            type("Command", "free -h")
            tap("OK")
            shows("free -h")
            tap("Delete", 2)
            tapInDialog("Delete")
            compose.onNodeWithText("Disk usage").assertDoesNotExist()
        }
        assertEquals(listOf("System info", "Logged-in users", "Memory"), saved().commands.map { it.name })
        assertEquals("free -h", saved().commands.last().command)
    }

    @Test
    fun wordWrapAndKeepAlivePersist() {
        settings().use {
            // Turns word wrap on; the next launch must show the switch still on.
            tap("Wrap long lines in the console")
            // Two taps reach 7 min; forty more stop at 30 min, which shows the value is capped
            // there.
            repeat(2) { tap("+") }
            shows("7 min")
        }
        settings().use {
            compose.onNodeWithText("Wrap long lines in the console").assertIsOn()
            shows("7 min")
            repeat(40) { tap("+") }
            shows("30 min")
        }
        assertTrue(saved().wordWrap)
        assertEquals(30, saved().keepAliveMinutes)
    }

    @Test
    fun backupThenRestoreInMergeAndReplaceMode() {
        val backup = File(filesDir.parentFile, "vellafen.bak")
        settings().use { scenario ->
            tap("Backup")
            pick(scenario, backup)
            // The message can appear later, so the test polls for it for up to 10 seconds instead
            // of asserting at once.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Backup written.").fetchSemanticsNodes().isNotEmpty() }
            // The backup file must begin with a fixed 8-byte ASCII header.
            assertEquals("SHDBKUP1", backup.readBytes().copyOf(8).toString(Charsets.US_ASCII))

            // Deleting Home NAS first gives the merge restore something to add back.
            tap("Delete", 0)
            tapInDialog("Delete")
            tap("Restore")
            pick(scenario, backup)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Restore backup").fetchSemanticsNodes().isNotEmpty() }
            tapInDialog("Restore")
            compose.waitUntil(10_000) {
                // Merge adds the missing Home NAS after Cloud server and skips the 4 entries
                // already present: one connection and three commands.
                compose.onAllNodesWithText("Restored. Connections: 1 added, 0 replaced. Commands: 0 added, 0 replaced. Skipped: 4.")
                    .fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(listOf("Cloud server", "Home NAS"), saved().connections.map { it.name })

            tap("Restore")
            pick(scenario, backup)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Restore backup").fetchSemanticsNodes().isNotEmpty() }
            // Replace mode drops the current lists and takes the backup's order, Home NAS then
            // Cloud server, with nothing skipped.
            tapInDialog("Replace")
            shows("Everything is replaced by the backup.")
            tapInDialog("Restore")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Skipped: 0.", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf("Home NAS", "Cloud server"), saved().connections.map { it.name })

            val bytes = backup.readBytes()
            // Each bad file must give its own message. Plain text lacks the header, a changed byte
            // 8 is reported as another version, and a changed last byte is reported as damaged.
            for ((content, message) in listOf(
                "not a backup at all, just some text".repeat(3).toByteArray() to "This file is not a VellaFen backup.",
                bytes.copyOf().also { it[8] = 2 } to "This backup was made by another version and cannot be read.",
                bytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() } to "This backup is damaged or was changed.",
            )) {
                tap("Restore")
                pick(scenario, File(filesDir.parentFile, "other.bak").apply { writeBytes(content) })
                compose.waitUntil(10_000) { compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }
}
