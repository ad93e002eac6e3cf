// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.DHInterface

interface ISysEventListener {
    /**
     * The activity events that the container hands to the runtime.
     */
    enum class SysEventType {
        onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult
    }
}
