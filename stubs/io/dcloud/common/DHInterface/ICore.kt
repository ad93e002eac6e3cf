// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.DHInterface

/**
 * The runtime's core; its status listener hears it come up and stop.
 */
interface ICore {
    interface ICoreStatusListener {
        fun onCoreInitEnd(coreHandler: ICore)

        fun onCoreReady(coreHandler: ICore)

        fun onCoreStop(): Boolean
    }
}
