package org.vellafen.app.ssh

/**
 * The resolved connection target + auth needed for one run. [port] has no default — a target
 * always supplies it explicitly.
 */
data class SshTarget(
    val host: String,
    val port: Int,
    val user: String,
    val password: String = "",
    /** OpenSSH private key PEM text, or "". */
    val privateKey: String = "",
    /** Passphrase for [privateKey], or "" for an unencrypted key. */
    val passphrase: String = "",
    /** Path to a known_hosts file, or null. */
    val knownHostsPath: String? = null,
    /** Whether host keys are strictly verified; off by default. */
    val strictHostKey: Boolean = false,
    /** TCP-connect timeout, ms. */
    val connectTimeoutMs: Int = 15_000,
    /** Auth-exchange timeout, ms. */
    val authTimeoutMs: Int = 15_000,
)
