package org.vellafen.app.ssh

import java.security.Provider
import java.security.Security

import net.schmizz.sshj.common.SecurityUtils

/**
 * Probe that makes sure the full BouncyCastle provider is registered under the name "BC" and
 * records a diagnostic block describing the provider state before and after. Every step is wrapped
 * so a failure can never crash the probe; it is recorded in [text] instead.
 */
object BouncyCastleProbe {
    private const val FULL_BC = "org.bouncycastle.jce.provider.BouncyCastleProvider"
    @Volatile private var done = false
    @Volatile var fullBcInstalled = false
        private set
    @Volatile var text: String = "not initialised yet"
        private set

    /**
     * Once-per-JVM. Snapshots providers, registers full BC and re-checks what "BC" resolves to.
     * Returns nothing; the result is exposed via [text]/[fullBcInstalled].
     */
    @Synchronized
    fun ensure() {
        if (done) return
        done = true
        val sb = StringBuilder()
        try {
            val before = Security.getProviders().joinToString(", ") { "${it.name}=${it.javaClass.name}" }
            sb.appendLine("providers(before) = $before")

            // Strip the platform provider if it squats on the "BC" name (its class is not ours), so the
            // registration below actually lands.
            val existing = Security.getProvider("BC")
            if (existing != null && existing.javaClass.name != FULL_BC) {
                Security.removeProvider("BC")
                sb.appendLine("removed platform provider '${existing.javaClass.name}' (name 'BC' held it)")
            }

            val registered = SecurityUtils.registerSecurityProvider(FULL_BC)
            val now = Security.getProvider("BC")
            fullBcInstalled = now != null && now.javaClass.name == FULL_BC
            sb.appendLine("registerSecurityProvider = $registered")
            sb.appendLine("isBouncyCastleRegistered = ${SecurityUtils.isBouncyCastleRegistered()}")
            sb.appendLine("'BC' resolves to = ${now?.javaClass?.name ?: "<none>"}")
            sb.appendLine("fullBcInstalled = $fullBcInstalled")
        } catch (t: Throwable) {
            fullBcInstalled = false
            sb.appendLine("probe FAILED: $t")
        }
        text = sb.toString().trimEnd()
    }
}
