// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.DHInterface

/**
 * Base class of a plugin whose methods the page calls as `method(webview, args)`.
 */
open class StandardFeature {
    /**
     * Called when the page with this id goes away.
     */
    open fun dispose(pId: String?) {
    }
}
