// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.DHInterface

/**
 * Hears a page's states: -1 once its view is made (pArgs the IWebview), 1 once it has loaded.
 */
interface IWebviewStateListener {
    fun onCallBack(pType: Int, pArgs: Any?): Any?
}
