@file:JvmName("SshjEngineKt")

package org.vellafen.app.ssh

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException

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
