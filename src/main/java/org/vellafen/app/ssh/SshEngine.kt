package org.vellafen.app.ssh

import java.io.IOException

/**
 * The SSH engine boundary.
 */
interface SshEngine {
    /**
     * Connect, authenticate, run [command], and return the result.
     *
     * @param keepAliveMs SSH transport keep-alive interval (ms).
     *
     * @param onLine invoked with each stdout line as the channel yields it. The full accumulated
     *     stdout is still returned in [ExecResult].
     */
    @Throws(IOException::class, InterruptedException::class)
    fun exec(target: SshTarget, command: String, keepAliveMs: Long, onLine: (String) -> Unit): ExecResult

    /**
     * Best-effort interrupt of an in-flight [exec] from another thread. Returns true if there was a
     * live session to interrupt.
     */
    fun stop(): Boolean

    /** Drop any live connection. */
    fun close()
}
