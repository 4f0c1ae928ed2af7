package org.vellafen.app.ssh

/** One completed SSH exec. */
data class ExecResult(
    val exitStatus: Int,
    val exitMessage: String?,
    val stdout: String,
    val stderr: String,
)
