/*
 * Checks SshjEngine against a loopback SSH server that a JUnit rule starts for each test. It
 * covers how sshFailure sorts exceptions, that stop with no run returns false, and how the engine
 * keeps one connection across exec calls. The rule's sessions counter tells whether an exec opened
 * a new connection or reused the kept one.
 */
package org.vellafen.app

import java.io.File
import java.io.IOException
import java.net.ConnectException
import net.schmizz.sshj.userauth.UserAuthException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.vellafen.app.ssh.ExecFailure
import org.vellafen.app.ssh.SshTarget
import org.vellafen.app.ssh.SshjEngine
import org.vellafen.app.ssh.sshFailure

/** Jobs 2 and 3: the engine's rules that the run and its stop rest on. */
class SshjEngineTest {
    @get:Rule
    val ssh = LoopbackSshServer()

    @Test
    fun failuresAreSortedByTheirCauseChain() {
        // ConnectException sits two causes deep under an IOException, yet the result is CONNECT,
        // so the whole chain is searched; a lone IOException with no known cause falls to OTHER.
        val deep = IOException("exec", RuntimeException("transport", ConnectException("Connection refused")))
        assertEquals(ExecFailure.CONNECT, deep.sshFailure())
        assertEquals(ExecFailure.AUTH, UserAuthException("Exhausted available authentication methods").sshFailure())
        assertEquals(ExecFailure.OTHER, IOException("Broken pipe").sshFailure())
    }

    @Test
    fun stopWithNoRunReturnsFalse() = assertFalse(SshjEngine().stop())

    @Test
    fun theKeptConnectionIsDroppedWhenTheTargetChanges() {
        val engine = SshjEngine()
        val a = SshTarget("127.0.0.1", ssh.port, "alice", LoopbackSshServer.PASSWORD)
        repeat(2) { assertEquals("a\n", engine.exec(a, "echo a", 300_000) {}.stdout) }
        // Two execs to the same target leave one session, so the second exec reused the kept
        // connection.
        assertEquals(1, ssh.sessions.get())

        assertEquals("b\n", engine.exec(a.copy(user = "bob"), "echo b", 300_000) {}.stdout)
        assertEquals(2, ssh.sessions.get())
        val deadline = System.currentTimeMillis() + 10_000
        // Alice's session closes on the server some time after the switch, so the test polls for
        // up to 10 s until only bob's session remains.
        while (ssh.server.activeSessions.map { it.username } != listOf("bob")) {
            check(System.currentTimeMillis() < deadline) { "alice's session still open" }
            Thread.sleep(20)
        }
        engine.close()
    }

    @Test
    fun aFailureAfterTheCommandStartedOnTheKeptConnectionDoesNotRunItAgain() {
        val engine = SshjEngine()
        val a = SshTarget("127.0.0.1", ssh.port, "alice", LoopbackSshServer.PASSWORD)
        engine.exec(a, "true", 300_000) {}
        val runs = File.createTempFile("runs", ".txt").apply { deleteOnExit() }
        assertThrows(IllegalStateException::class.java) {
            engine.exec(a, "echo ran >> ${runs.path}; echo out", 300_000) { error("console gone") }
        }
        // One ran line and still one session show that the command ran once on the kept connection
        // and that the callback's failure did not make the engine rerun it.
        assertEquals("ran\n", runs.readText())
        assertEquals(1, ssh.sessions.get())
    }
}
