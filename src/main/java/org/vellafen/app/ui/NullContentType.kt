package org.vellafen.app.ui

/** Default per-item content type for a lazy list: every item maps to null. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives them all one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
