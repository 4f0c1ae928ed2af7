/*
 * Robolectric tests that launch MainActivity and check the first screen against the stored config
 * file. With no file, the demo config is shown and written, and a later start reads back what was
 * written. With an unreadable file, the default screen appears and the bad file is kept under a
 * .corrupt name.
 */
package org.vellafen.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vellafen.app.config.demoConfig

/** Job 1: start the app. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstStartSeedsTheDemoConfigAndALaterStartReadsTheSavedFile() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("VellaFen  ·  v1.0.0.22").assertIsDisplayed()
            compose.onNodeWithText("Output").assertIsDisplayed()
            compose.onNodeWithText("df -h").assertIsDisplayed()
            compose.onNodeWithText("Connection: Home NAS (vellafen@192.168.1.28:22)").assertIsDisplayed()
        }
        // The config written by the first start must equal demoConfig() exactly.
        assertEquals(demoConfig(), saved())

        // Only lastCommandId changes, so the second start shows a different command's text in the
        // editor, which proves it loaded the file.
        seed(demoConfig().copy(lastCommandId = "{BEEF0013-0000-4000-8000-000000000013}"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("who").assertIsDisplayed()
        }
    }

    @Test
    fun aCorruptFileFallsBackToTheDefaultConfig() {
        // Not valid JSON, so reading the config must fail and fall back.
        configFile.writeText("{ not json")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("No connection selected").assertIsDisplayed()
            compose.onNodeWithText("Command to run on the server").assertIsDisplayed()
        }
        assertTrue(File(filesDir, "vellafen.json.corrupt").isFile)
    }
}
