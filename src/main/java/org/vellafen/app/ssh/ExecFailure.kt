package org.vellafen.app.ssh

/** Coarse failure buckets. */
enum class ExecFailure { CONNECT, AUTH, OTHER }
