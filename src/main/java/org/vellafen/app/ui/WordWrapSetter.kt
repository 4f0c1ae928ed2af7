/*
 * Wraps a ConfigRepository as a (Boolean) -> Unit callback, forwarding each word-wrap flag
 * unchanged to setWordWrap.
 */
package org.vellafen.app.ui

import org.vellafen.app.config.ConfigRepository

/** Function reference to [ConfigRepository.setWordWrap]. */
internal class WordWrapSetter(private val repo: ConfigRepository) : (Boolean) -> Unit {
    override fun invoke(wrap: Boolean) {
        repo.setWordWrap(wrap)
    }
}
