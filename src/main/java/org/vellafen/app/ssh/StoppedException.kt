package org.vellafen.app.ssh

/** The run was stopped from outside before it finished. */
class StoppedException : RuntimeException("run stopped before it finished")
