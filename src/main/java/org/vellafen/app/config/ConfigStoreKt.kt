package org.vellafen.app.config

/** Auth-type wire values. */
const val AUTH_PASSWORD: Int = 0
/**
 * Stored as an Int in JSON; changing these values would change how existing saved configs are
 * read.
 */
const val AUTH_KEY: Int = 1
