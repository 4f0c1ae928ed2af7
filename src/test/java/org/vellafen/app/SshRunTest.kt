/*
 * Robolectric tests that run real SSH commands from MainActivity against LoopbackSshServer, a
 * local server that the ssh rule starts for each test. withApp seeds a config whose only
 * connection is the given one, marked active, or that has no connection at all. It then launches
 * the activity and runs the body. run types into the single editable field and taps Run.
 * assertConsoleEndsWith polls all Text nodes until one ends with the expected tail.
 */
package org.vellafen.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vellafen.app.config.AppConfig
import org.vellafen.app.config.LegacyObfuscation.obfuscate
import org.vellafen.app.config.SshConnection

/** Jobs 2 and 3: run a command over SSH on the user's server and stop it, as a user would. */
@RunWith(RobolectricTestRunner::class)
class SshRunTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val ssh = LoopbackSshServer()

    @Test
    fun runShowsStdoutThenTheExitCodeAndStderr() = withApp(conn()) {
        run("echo one; echo two >&2; exit 3")
        // Console order is stdout, the exit marker, a stderr section, and then the summary line;
        // exit code 3 appears in both the marker and the summary.
        assertConsoleEndsWith("\none\n### exit=3\n--- stderr ---\ntwo\nDone (exit code 3)")
    }

    @Test
    fun twoRunsInARowReuseTheKeptConnection() = withApp(conn()) {
        run("echo first")
        assertConsoleEndsWith("\nfirst\n### exit=0\nDone (exit code 0)")
        run("echo second")
        assertConsoleEndsWith("\nsecond\n### exit=0\nDone (exit code 0)")
        // The server counted one session for both runs, so the second run did not open a new
        // connection or log in again.
        assertEquals(1, ssh.sessions.get())
    }

    @Test
    fun stopEndsTheRunAndRunWorksAgain() = withApp(conn()) {
        run("echo started; sleep 30")
        // Waits for the first output so that Stop hits a running command, not one that is still
        // connecting.
        assertConsoleEndsWith("\nstarted")
        compose.onNodeWithText("Stop").performClick()
        // sleep 30 would outlast this wait, so Stopped. must appear within 10 seconds; a later run
        // must still work.
        assertConsoleEndsWith("\nstarted\nStopped.", timeoutMs = 10_000)
        run("echo again")
        assertConsoleEndsWith("\nagain\n### exit=0\nDone (exit code 0)")
    }

    @Test
    fun keyLoginRunsACommand() {
        val key = ssh.writeKey(File(filesDir, "id_ecdsa"), "kp4ss")
        val byKey = conn().copy(
            auth = 1, password = "", privateKey = key.path, savePassphrase = true, passphrase = obfuscate("kp4ss"),
        )
        withApp(byKey) {
            run("echo key")
            assertConsoleEndsWith("\nkey\n### exit=0\nDone (exit code 0)")
        }
    }

    @Test
    fun runIsRefusedWithoutACommandOrAConnection() {
        withApp(conn()) {
            compose.onNodeWithText("Run").performClick()
            compose.onNodeWithText("Enter a command.").assertExists()
        }
        withApp(null) {
            run("echo x")
            assertConsoleEndsWith("No connection: add or choose one first.")
        }
    }

    @Test
    fun connectAndLoginFailuresShowTheirLines() {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the connect attempt fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        withApp(conn().copy(port = closedPort)) {
            run("echo x")
            assertConsoleEndsWith("\nConnection failed: check the host, the port and the network.")
        }
        withApp(conn().copy(password = obfuscate("wrong"))) {
            run("echo x")
            assertConsoleEndsWith("\nAuthentication failed: check the user name, the password or the key.")
        }
    }

    private fun conn() = SshConnection(
        id = "c1", name = "Loopback", host = "127.0.0.1", port = ssh.port, user = "demo",
        savePassword = true, password = obfuscate(LoopbackSshServer.PASSWORD),
    )

    private fun withApp(active: SshConnection?, body: () -> Unit) {
        seed(AppConfig(connections = listOfNotNull(active), activeConnectionId = active?.id.orEmpty()))
        ActivityScenario.launch(MainActivity::class.java).use { body() }
    }

    private fun run(command: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(command)
        compose.onNodeWithText("Run").performClick()
    }

    private fun texts(): List<String> = compose.onAllNodes(hasText("", substring = true))
        .fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        .map { it.text }

    /** Waits for the console, one Text holding all its lines, to end with [tail]. */
    private fun assertConsoleEndsWith(tail: String, timeoutMs: Long = 20_000) {
        // runCatching swallows the timeout, so the assert that follows fails with every text seen
        // listed in its message.
        runCatching { compose.waitUntil(timeoutMs) { texts().any { it.endsWith(tail) } } }
        assertTrue("texts: ${texts()}", texts().any { it.endsWith(tail) })
    }
}
