package org.vellafen.app.ssh

import java.io.File
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * [SshEngine] backed by sshj.
 *
 * Beyond the raw adapter it keeps two things:
 *  - a connection kept alive across runs when a keep-alive is given, and
 *  - a [stop] hook that force-closes the in-flight session/client.
 */
class SshjEngine : SshEngine {

    private class Retained(val target: SshTarget, val client: SSHClient, var lastUsedAt: Long)

    private val lock = Any()

    /** Connection retained across runs when keepalive > 0. Guarded by [lock]. */
    private var retained: Retained? = null

    /** The session/client currently running, so [stop] can force-close them. */
    @Volatile private var activeClient: SSHClient? = null
    @Volatile private var activeSession: Session? = null
    @Volatile private var stopRequested = false
    /** Set once the server has accepted the command, so a later failure never runs it again. */
    @Volatile private var commandStarted = false

    override fun exec(
        target: SshTarget,
        command: String,
        keepAliveMs: Long,
        onLine: (String) -> Unit,
    ): ExecResult {
        require(target.host.isNotBlank()) { "host is blank" }
        require(command.isNotBlank()) { "command is blank" }
        BouncyCastleProbe.ensure()
        try {
            if (stopRequested) throw StoppedException()
            commandStarted = false
            val kept = borrow(target, keepAliveMs)
            if (kept != null) {
                activeClient = kept
                try {
                    if (stopRequested) throw StoppedException()
                    return runOn(kept, command, onLine).also { release(target, kept, keepAliveMs) }
                } catch (t: Throwable) {
                    drop(kept)
                    if (stopRequested) throw StoppedException()
                    if (commandStarted) throw t
                    // The retained connection failed before the command started; fall through to a fresh one.
                } finally {
                    activeClient = null
                    activeSession = null
                }
            }
            if (stopRequested) throw StoppedException()
            val client = connect(target).also { activeClient = it }
            return try {
                if (stopRequested) throw StoppedException()
                runOn(client, command, onLine).also { release(target, client, keepAliveMs) }
            } catch (t: Throwable) {
                drop(client)
                if (stopRequested) throw StoppedException() else throw t
            } finally {
                activeClient = null
                activeSession = null
            }
        } finally {
            activeClient = null
            activeSession = null
            stopRequested = false
        }
    }

    override fun stop(): Boolean {
        val session = activeSession
        val client = activeClient
        if (session == null && client == null) return false
        stopRequested = true
        // Dropping the socket first breaks the blocking readLine so exec throws promptly; a channel
        // close alone waits for the server's own close, which OpenSSH sends only once the command ends.
        client?.let { drop(it) }
        runCatching { session?.close() }
        return true
    }

    private fun connect(target: SshTarget): SSHClient {
        val client = SSHClient()
        activeClient = client
        try {
            client.connectTimeout = target.connectTimeoutMs
            client.timeout = target.authTimeoutMs
            val knownHosts = target.knownHostsPath
            if (target.strictHostKey) {
                if (!knownHosts.isNullOrBlank()) {
                    client.loadKnownHosts(File(knownHosts))
                } else {
                    client.loadKnownHosts()
                }
            } else {
                client.addHostKeyVerifier(PromiscuousVerifier())
            }
            client.connect(target.host, target.port)
            if (target.privateKey.isNotBlank()) {
                val keyPasswordFinder: PasswordFinder? = target.passphrase.takeIf { it.isNotEmpty() }?.let {
                    PasswordUtils.createOneOff(it.toCharArray())
                }
                // The stored value is either PEM text or a path to a key file; both are
                // turned into PEM text before loading.
                val keys = client.loadKeys(resolveKeyText(target.privateKey), null, keyPasswordFinder)
                client.authPublickey(target.user, keys)
            } else {
                client.authPassword(target.user, target.password)
            }
        } catch (t: Throwable) {
            closeQuietly(client)
            throw t
        }
        return client
    }

    /**
     * Turn the stored private-key value into PEM the engine can load. A `-----BEGIN` value is
     * used directly. Otherwise the value is taken as a filesystem path and read back; a missing
     * file is a clear error instead of a confusing parse failure.
     */
    private fun resolveKeyText(stored: String): String {
        val trimmed = stored.trim()
        if (trimmed.startsWith("-----BEGIN")) return trimmed
        val file = File(trimmed)
        if (!file.isFile) throw FileNotFoundException("private key file does not exist: $trimmed")
        return file.readText(Charsets.UTF_8)
    }

    private fun runOn(client: SSHClient, command: String, onLine: (String) -> Unit): ExecResult {
        val session = client.startSession()
        activeSession = session
        try {
            val cmd = session.exec(command)
            commandStarted = true
            val stderr = StringBuilder()
            val errThread = Thread {
                runCatching {
                    val errReader = cmd.errorStream.bufferedReader()
                    var line: String? = errReader.readLine()
                    while (line != null) {
                        synchronized(stderr) { stderr.append(line).append('\n') }
                        line = errReader.readLine()
                    }
                }
            }
            errThread.isDaemon = true

            val stdout = StringBuilder()
            // stderr drained on a side thread to avoid pipe deadlock.
            errThread.start()

            cmd.inputStream.bufferedReader().use { reader ->
                reader.forEachLine { line -> stdout.append(line).append('\n'); onLine(line) }
            }
            errThread.join(5_000)
            cmd.join()
            val status = cmd.exitStatus ?: -1
            val signal = cmd.exitSignal?.name
            val errorMessage = cmd.exitErrorMessage
            cmd.close()
            return ExecResult(
                exitStatus = status,
                exitMessage = listOfNotNull(signal?.let { "killed by signal $it" }, errorMessage)
                    .joinToString(" | ")
                    .ifBlank { null },
                stdout = stdout.toString(),
                stderr = synchronized(stderr) { stderr.toString() },
            )
        } finally {
            activeSession = null
            session.close()
        }
    }

    private fun borrow(target: SshTarget, keepAliveMs: Long): SSHClient? {
        if (keepAliveMs <= 0) return null
        synchronized(lock) {
            val existing = retained ?: return null
            val stale = System.currentTimeMillis() - existing.lastUsedAt > keepAliveMs
            if (existing.target == target && !stale && existing.client.isConnected) return existing.client
            retained = null
            closeQuietly(existing.client)
            return null
        }
    }

    private fun release(target: SshTarget, client: SSHClient, keepAliveMs: Long) {
        if (keepAliveMs <= 0) { closeQuietly(client); return }
        synchronized(lock) {
            val old = retained
            retained = Retained(target, client, System.currentTimeMillis())
            if (old !== null && old.client !== client) closeQuietly(old.client)
        }
    }

    private fun drop(client: SSHClient) {
        synchronized(lock) { if (retained?.client === client) retained = null }
        closeQuietly(client)
    }

    private fun closeQuietly(client: SSHClient) {
        runCatching { client.disconnect() }
        runCatching { client.close() }
    }

    // Explicit close so the reused instance does not leak the retained connection.
    override fun close() {
        val old = synchronized(lock) { val c = retained; retained = null; c }
        if (old != null) closeQuietly(old.client)
    }
}

/** Classify by walking the cause chain, so the precise type can sit several causes deep.
 *  Connect failures are recognised structurally; an auth rejection has no stable network type,
 *  so it falls back to an identifying type/message marker. */
fun Throwable.sshFailure(): ExecFailure {
    for (t in generateSequence(this) { it.cause }) {
        when (t) {
            is UnknownHostException,
            is ConnectException,
            is SocketTimeoutException,
            is UnresolvedAddressException,
            -> return ExecFailure.CONNECT
        }
        val marker = "${t.javaClass.name} ${t.message.orEmpty()}".lowercase()
        if ("auth" in marker) return ExecFailure.AUTH
    }
    return ExecFailure.OTHER
}
