package org.vellafen.app

import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.session.SessionListener
import org.apache.sshd.core.CoreModuleProperties
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.junit.rules.ExternalResource

/**
 * The user's SSH server in tests: Apache MINA SSHD on 127.0.0.1 at a free port, running each
 * command with /bin/sh. Any user logs in with [PASSWORD] or with the private key [writeKey] writes.
 */
class LoopbackSshServer : ExternalResource() {
    private val key: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    val server: SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPasswordAuthenticator { _, password, _ -> password == PASSWORD }
        setPublickeyAuthenticator { _, offered, _ -> KeyUtils.compareKeys(offered, key.public) }
        commandFactory = ProcessShellCommandFactory.INSTANCE
        // Like OpenSSH, answer a channel's close only once its command has ended.
        CoreModuleProperties.COMMAND_EXIT_TIMEOUT.set(this, Duration.ofSeconds(60))
    }

    /** Sessions (TCP connections, each with its own login) the server has accepted so far. */
    val sessions = AtomicInteger()

    val port: Int get() = server.port

    override fun before() {
        server.addSessionListener(object : SessionListener {
            override fun sessionCreated(session: Session) { sessions.incrementAndGet() }
        })
        server.start()
    }

    override fun after() = server.stop(true)

    /** Writes the accepted private key to [file] in OpenSSH format, encrypted with [passphrase]. */
    fun writeKey(file: File, passphrase: String): File = file.also { f ->
        val enc = OpenSSHKeyEncryptionContext().apply { password = passphrase; cipherType = "256" }
        f.outputStream().use { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(key, "test", enc, it) }
    }

    companion object {
        const val PASSWORD = "s3cret"
    }
}
